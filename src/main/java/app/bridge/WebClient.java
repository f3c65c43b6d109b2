/*
 * Steers the activity's WebView. It decides which navigations stay inside, hands VK authorize
 * requests to the VK ID SDK, serves saved copies of pages and their resources when the device is
 * offline, and tracks one queued form submission across the request, finish and error callbacks.
 * State is shared with LauncherActivity through its fields (pagesShown, statusHintEnabled,
 * cachedPageShown and the auth flags), and with the PageCache and OutboxQueue objects. Those
 * objects are locked before each read or change because shouldInterceptRequest runs on a WebView
 * background thread. An outbox entry moves in stages: a POST to its action sets inFlightDone, then
 * the next main-frame navigation, page finish or error takes it out of flight and removes it,
 * counts a failure, or shows its saved page.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.id.VKID;
import com.vk.id.auth.VKIDAuthParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dispatch.DispatchTask;
import ru.valrara.app.LauncherActivity;
import ru.valrara.app.Prilozhenie;
import util.ResourceData;

/**
 * WebViewClient de l'activité : navigation, autorisation VK ID, pages hors ligne et file d'envoi.
 */
public final class WebClient extends WebViewClient {
    public final LauncherActivity activity;

    public WebClient(LauncherActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // pagesShown is reset for every new load. The commit and finish callbacks hide the splash
        // and clear the overlay only while it is still false, and it starts the progress bar at
        // 10.
        activity.pagesShown = false;
        activity.animateProgress(10);
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String url) {
        if (!activity.pagesShown && "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u041f\u0443\u0442\u044c \u043d\u0430\u0431\u043b\u044e\u0434\u0430\u0442\u0435\u043b\u044f".equals(webView.getTitle())) {
            // A page with exactly this title is treated as a host-lookup failure and gets the error
            // screen.
            LauncherActivity.showErrorScreen(activity, url, ERROR_HOST_LOOKUP);
        }
        // The splash is hidden as soon as content is first visible, and again in onPageFinished
        // for loads that never commit visibly.
        if (!activity.pagesShown) {
            activity.hideSplash();
        }
        WebDownloader helper = activity.downloader;
        // The downloader script is injected both when the page becomes visible and again when it
        // finishes, each time only if the helper reports ready and builds a non-null script.
        if (helper.isReady()) {
            String script = helper.buildScript();
            if (script != null) {
                helper.webView.evaluateJavascript(script, null);
            }
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        activity.animateProgress(100);
        if (!activity.pagesShown && "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u041f\u0443\u0442\u044c \u043d\u0430\u0431\u043b\u044e\u0434\u0430\u0442\u0435\u043b\u044f".equals(webView.getTitle())) {
            LauncherActivity.showErrorScreen(activity, url, ERROR_HOST_LOOKUP);
        }
        if (!activity.pagesShown) {
            activity.lastUrl = null;
            activity.contentScroll.setVisibility(View.GONE);
            activity.hideSplash();
        }
        WebDownloader helper = activity.downloader;
        if (helper.isReady()) {
            String script = helper.buildScript();
            if (script != null) {
                helper.webView.evaluateJavascript(script, null);
            }
        }
        activity.fetchPageBackground();

        LauncherActivity.updateStatusText(activity);
        // L'envoi en cours est retiré de la file si la page s'est chargée normalement.
        OutboxQueue queue = activity.uploadQueue;
        // A load counts as normal only if pagesShown is still false and the page was not served
        // from the local copy (statusHintEnabled false). Otherwise the settled entry leaves flight
        // but stays queued for another try.
        boolean loadedNormally = !activity.pagesShown && !activity.statusHintEnabled;
        synchronized (queue) {
            String doneId = queue.inFlightId;
            // Only an entry whose POST was already seen (inFlightDone) is settled here; an entry
            // still waiting for its POST stays in flight.
            if (doneId != null && queue.inFlightDone) {
                queue.inFlightId = null;
                if (loadedNormally) {
                    queue.remove(doneId);
                }
            }
        }
        // A page that came from the network and has a cacheable path gets a fresh local copy at
        // most once every 5 minutes.
        if (!activity.pagesShown && !activity.statusHintEnabled) {
            activity.cachedPageShown = false;
            String pagePath = PageCache.pagePath(url);
            if (pagePath != null) {
                PageCache cache = activity.backupStore;
                long now = System.currentTimeMillis();
                boolean needCopy = true;
                synchronized (cache) {
                    // Copie locale enregistrée il y a moins de 5 minutes : rien à redemander.
                    JSONObject entry = cache.entry(pagePath);
                    // For example, an entry saved at 1,000,000 ms stays fresh until 1,300,000 ms.
                    // A timestamp later than now, as after the clock moves back, fails the second
                    // test and forces a new copy.
                    if (entry != null && now - entry.optLong("vremya") < 300000L && now >= entry.optLong("vremya")) {
                        needCopy = false;
                    }
                }
                if (needCopy) {
                    // The content of the page's bez-seti meta tag, or an empty string when the tag
                    // is absent, is passed to OfflineMetaCallback together with the page url.
                    webView.evaluateJavascript("(function(){var m=document.querySelector('meta[name=\"bez-seti\"]');return m?m.getAttribute('content'):''})()", new OfflineMetaCallback(activity, url));
                }
            }
        }

        Uri parsed = url != null ? Uri.parse(url) : null;
        // Only an https page on a trusted host without a code query parameter ends the sign-in
        // round, and only then are the three auth flags reset.
        if (parsed != null && "https".equals(parsed.getScheme()) && LauncherActivity.isTrustedHost(LauncherActivity.normalizeHost(parsed.getHost())) && parsed.getQueryParameter("code") == null) {
            // Retour sur une page du site après l'autorisation : l'historique de connexion est effacé.
            if (activity.awaitingAuthReturn) {
                webView.clearHistory();
            }
            activity.pendingLoad = false;
            activity.awaitingAuthReturn = false;
            activity.hasAuthCode = false;
        }

        // Runs after the history may have been cleared, so the back callback sees the final state.
        activity.updateBackCallback();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri url = request.getUrl();
        final boolean isMain = request.isForMainFrame();
        String scheme = LauncherActivity.normalizeHost(url.getScheme());
        String host = LauncherActivity.normalizeHost(url.getHost());
        if (scheme.equals("https") || scheme.equals("http")) {
            // Only main-frame http(s) navigations are filtered; http(s) loads in subframes proceed
            // inside the WebView.
            if (isMain) {
                if (!LauncherActivity.isTrustedHost(host)) {
                    // Demande d'autorisation VK : lancée par le SDK VK ID quand elle vise notre propre adresse de retour.
                    if (scheme.equals("https")) {
                        // An authorize request goes to the SDK only if VK ID is enabled, no
                        // fallback load is pending, and every parameter passes. The parameters are
                        // the expected client id, an https redirect to a trusted host,
                        // response_type code, S256 PKCE, and a state and code_challenge that match
                        // the token patterns. pendingLoad, set by VkAuthCallback.onFail, keeps the
                        // reloaded authorize page from starting the SDK again. Any failed check
                        // breaks out of the loop, and the URL is then treated as an ordinary VK
                        // host below.
                        for (int i = 0; i < LauncherActivity.vkHosts.length; i++) {
                            if (LauncherActivity.vkHosts[i].equals(host)) {
                                if (Prilozhenie.vkIdEnabled && !activity.pendingLoad && "/authorize".equals(url.getPath())) {
                                    String redirect = url.getQueryParameter("redirect_uri");
                                    Uri uri = redirect != null ? Uri.parse(redirect) : null;
                                    String state = url.getQueryParameter("state");
                                    String codeChallenge = url.getQueryParameter("code_challenge");
                                    if ("YOUR_VK_CLIENT_ID".equals(url.getQueryParameter("client_id")) && uri != null && "https".equals(uri.getScheme()) && LauncherActivity.isTrustedHost(LauncherActivity.normalizeHost(uri.getHost())) && "code".equals(url.getQueryParameter("response_type")) && "S256".equalsIgnoreCase(url.getQueryParameter("code_challenge_method")) && state != null && LauncherActivity.shortTokenPattern.matcher(state).matches() && codeChallenge != null && LauncherActivity.longTokenPattern.matcher(codeChallenge).matches()) {
                                        // elapsedRealtime keeps the 3 s window immune to
                                        // wall-clock changes. For example, a launch at 50,000 ms
                                        // blocks another until 53,000 ms. A value of 0 means no
                                        // launch is on record.
                                        long now = SystemClock.elapsedRealtime();
                                        long last = activity.lastPauseTime;
                                        // Un second lancement dans les 3 s est ignoré.
                                        if (last != 0L && now - last < 3000L) {
                                            return true;
                                        }
                                        String scope = url.getQueryParameter("scope");
                                        VKIDAuthParams.Builder builder = new VKIDAuthParams.Builder();
                                        builder.setState(state);
                                        builder.setCodeChallenge(codeChallenge);
                                        if (scope != null && !scope.trim().isEmpty()) {
                                            // Scopes are split on runs of whitespace, so " email
                                            // phone " becomes {email, phone} in that order.
                                            builder.setScopes(new LinkedHashSet<>(Arrays.asList(scope.trim().split("\\s+"))));
                                        }
                                        String fullUrl = url.toString();
                                        try {
                                            // The timestamp is set before authorize so that a
                                            // repeat is blocked even during the call. If authorize
                                            // throws, it is reset to 0 and the loop breaks, so the
                                            // URL falls through to the VK-host check and loads in
                                            // the WebView instead.
                                            activity.lastPauseTime = now;
                                            VKID.Companion.getInstance().authorize(activity, new VkAuthCallback(activity, state, fullUrl), builder.build());
                                        } catch (RuntimeException e) {
                                            activity.lastPauseTime = 0L;
                                            break;
                                        }
                                        // On success, the progress bar is completed and
                                        // ActionRunnable mode 1 is posted to run after this
                                        // callback returns. Returning true keeps the authorize
                                        // page out of the WebView.
                                        activity.animateProgress(100);
                                        activity.handler.post(new ActionRunnable(activity, 1));
                                        return true;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // A VK host sets hasAuthCode, and from then on partner domains also load
                    // inside, either as an exact match or as any subdomain. With partner domain D,
                    // "sub.D" matches but a host that merely ends in D without a dot does not.
                    // Every other untrusted host, including untrusted plain http hosts, is opened
                    // outside.
                    if (scheme.equals("https")) {
                        // Les hôtes VK, et après eux les domaines partenaires, restent dans le WebView.
                        for (int i = 0; i < LauncherActivity.vkHosts.length; i++) {
                            if (LauncherActivity.vkHosts[i].equals(host)) {
                                activity.hasAuthCode = true;
                                return false;
                            }
                        }
                        if (activity.hasAuthCode) {
                            for (String domain : LauncherActivity.partnerDomains) {
                                if (host.equals(domain) || host.endsWith("." + domain)) {
                                    activity.hasAuthCode = true;
                                    return false;
                                }
                            }
                        }
                    }
                    // Hôte externe : ouvert hors de l'application.
                    activity.openExternal(url);
                    return true;
                }
                // Passage forcé en HTTPS pour le site.
                if (scheme.equals("http")) {
                    // A trusted host reached over plain http is reloaded as https, and the
                    // original navigation is cancelled.
                    url = url.buildUpon().scheme("https").build();
                    activity.webView.loadUrl(url.toString());
                    return true;
                }
                // A trusted https page that carries a code parameter after a VK hop marks that an
                // auth return is awaited; onPageFinished later uses that mark to clear the
                // history.
                if (activity.hasAuthCode && url.getQueryParameter("code") != null) {
                    activity.awaitingAuthReturn = true;
                }
            }
            return false;
        }
        // blob, data and about stay inside in any frame. Every other non-web scheme is blocked in
        // subframes and handled only for the main frame.
        if (scheme.equals("blob") || scheme.equals("data") || scheme.equals("about")) {
            return false;
        }
        if (!isMain) {
            return true;
        }
        // Only VIEW intents, or intents with no action, are started, and never one naming this
        // app's own package. Component, selector and flags are wiped and BROWSABLE is added, so
        // the intent resolves like a plain browsable link. Any other action ends with true and
        // nothing is started.
        if (scheme.equals("intent")) {
            String uri = url.toString();
            Intent intent;
            try {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return true;
            }
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (intent.getAction() == null || "android.intent.action.VIEW".equals(intent.getAction())) {
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(0);
                if (!activity.getPackageName().equals(intent.getPackage())) {
                    try {
                        activity.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException | SecurityException e) {
                        // Aucune application pour ce lien : on essaie l'adresse de repli.
                    }
                }
                // When nothing was started, an http(s) browser_fallback_url loads inside if it is
                // on a trusted host and opens outside otherwise. Without a usable fallback, a
                // toast is shown instead.
                if (fallback != null) {
                    Uri fallbackUri = Uri.parse(fallback);
                    String fallbackScheme = LauncherActivity.normalizeHost(fallbackUri.getScheme());
                    if (fallbackScheme.equals("https") || fallbackScheme.equals("http")) {
                        if (LauncherActivity.isTrustedHost(LauncherActivity.normalizeHost(fallbackUri.getHost()))) {
                            activity.webView.loadUrl(fallback);
                        } else {
                            activity.openExternal(fallbackUri);
                        }
                        return true;
                    }
                }
                activity.showToast("Нечем открыть эту ссылку на телефоне.");
            }
            return true;
        }
        // javascript, file and content links are dropped; any other scheme, such as mailto or tel,
        // is handed to openExternal.
        if (scheme.equals("javascript") || scheme.equals("file") || scheme.equals("content")) {
            return true;
        }
        activity.openExternal(url);
        return true;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // Every history update, reloads included, saves the url and refreshes the back callback,
        // so both follow back and forward moves as well.
        activity.saveLastUrl(url);
        activity.updateBackCallback();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A main-frame POST to the logout, steret or profile delete path wipes all saved pages and
        // the whole outbox, including its ochered.json.novyj file, and then lets the request go to
        // the network.
        if (request.isForMainFrame()) {
            String pagePath = PageCache.pagePath(url);
            String method = request.getMethod();
            // Déconnexion ou suppression : les pages hors ligne et la file d'envoi sont effacées.
            if (pagePath != null && "POST".equalsIgnoreCase(method) && (pagePath.equals("/accounts/logout/") || pagePath.equals("/put/steret/") || pagePath.equals("/profile/delete/"))) {
                PageCache cache = activity.backupStore;
                synchronized (cache) {
                    // generation, index and the files change together under the cache lock, which
                    // the readers below also take, so no reader meets the old index pointing at
                    // deleted files.
                    cache.generation++;
                    cache.index = null;
                    File[] files = cache.directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
                OutboxQueue queue = activity.uploadQueue;
                synchronized (queue) {
                    queue.inFlightId = null;
                    queue.entries = new JSONArray();
                    queue.file.delete();
                    new File(queue.dir, "ochered.json.novyj").delete();
                }
                return null;
            }
        }
        if (request.isForMainFrame()) {
            OutboxQueue queue = activity.uploadQueue;
            String pagePath = PageCache.pagePath(url);
            String method = request.getMethod();
            // Un POST vers l'action attendue marque l'envoi comme fait ; la navigation suivante le retire de la file.
            synchronized (queue) {
                // For example, while entry 7 is in flight with action /a/, a POST to /a/ sets
                // inFlightDone, and the next main-frame non-POST request then removes entry 7. A
                // POST to any other path changes nothing.
                if (queue.inFlightId != null) {
                    if ("POST".equalsIgnoreCase(method)) {
                        if (queue.inFlightAction.equals(pagePath)) {
                            queue.inFlightDone = true;
                        }
                    } else if (queue.inFlightDone) {
                        String doneId = queue.inFlightId;
                        queue.inFlightId = null;
                        queue.remove(doneId);
                    }
                }
            }
        }
        // Non-GET requests always go to the network. For the main frame, statusHintEnabled is
        // cleared because this page is not a saved copy.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            if (request.isForMainFrame()) {
                activity.statusHintEnabled = false;
            }
            return null;
        }
        if (request.isForMainFrame()) {
            // Hors ligne, la page est servie depuis sa copie locale.
            byte[] page = null;
            // A saved copy is read when cachedPageShown is set or the device is offline. A null
            // path or a missing index entry means there is nothing to serve, and a read failure
            // returns null so the network load proceeds or fails normally.
            if (activity.cachedPageShown || !activity.isOnline()) {
                PageCache cache = activity.backupStore;
                synchronized (cache) {
                    String pagePath = PageCache.pagePath(url);
                    JSONObject entry;
                    if (pagePath == null) {
                        entry = null;
                    } else {
                        entry = cache.entry(pagePath);
                    }
                    if (entry != null) {
                        try {
                            page = PageCache.prepareOfflineHtml(new String(Files.readAllBytes(new File(cache.directory, entry.optString("f")).toPath()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            page = null;
                        }
                    }
                }
            }
            // statusHintEnabled records whether this main-frame page came from the cache. While it
            // is true, subresource GETs are answered from backupStore as well, falling back to the
            // network when no copy exists.
            activity.statusHintEnabled = page != null;
            return page != null ? new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(page)) : null;
        }
        if (activity.statusHintEnabled) {
            ResourceData resource = activity.backupStore.getResource(url);
            if (resource != null) {
                // Text, JavaScript and JSON types are given utf-8 as their encoding. Other types,
                // such as image/png, get null, so their bytes are passed on unchanged.
                boolean textual = resource.mimeType.startsWith("text/") || resource.mimeType.contains("javascript") || resource.mimeType.contains("json");
                return new WebResourceResponse(resource.mimeType, textual ? "utf-8" : null, new ByteArrayInputStream(resource.data));
            }
        }
        return null;
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Subframe and resource errors are ignored; only the main document can switch to a saved
        // copy or to the error screen.
        if (!request.isForMainFrame()) {
            return;
        }

        // Après un envoi fait, on tente la page indiquée par l'entrée depuis la copie locale.
        OutboxQueue queue = activity.uploadQueue;
        String pagePath = null;
        // Only a settled entry (POST seen) is taken out of flight here; its optional stranica
        // value names the page to show instead.
        synchronized (queue) {
            String doneId = queue.inFlightId;
            if (doneId != null && queue.inFlightDone) {
                JSONObject entry = queue.findEntry(doneId);
                queue.inFlightId = null;
                if (entry != null) {
                    pagePath = entry.optString("stranica", null);
                }
            }
        }
        if (pagePath != null) {
            // The entry's path is appended to the site's fixed https base to form the page url.
            String pageUrl = "https://fieldnote.example".concat(pagePath);
            // If a saved copy exists, cachedPageShown makes shouldInterceptRequest serve the next
            // main-frame load from that copy even when online. DispatchTask mode 6 is posted so
            // the load starts after this error callback returns.
            if (activity.backupStore.hasPage(pageUrl)) {
                activity.cachedPageShown = true;
                activity.pagesShown = true;
                activity.handler.post(new DispatchTask(activity, 6, pageUrl));
                return;
            }
        }
        // With no settled entry or no saved page, the error screen gets the failing url and the
        // WebView error code.
        LauncherActivity.showErrorScreen(activity, request.getUrl().toString(), error.getErrorCode());
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only main-frame responses with status 400 or above count. For example, a 500 after the
        // POST adds 1 to neudach and saves the queue, while a 302 or a subresource 404 is ignored.
        if (!request.isForMainFrame() || errorResponse == null || errorResponse.getStatusCode() < 400) {
            return;
        }
        // Réponse en erreur pour l'envoi en cours : son compteur d'échecs est incrémenté.
        OutboxQueue queue = activity.uploadQueue;
        synchronized (queue) {
            String doneId = queue.inFlightId;
            if (doneId != null && queue.inFlightDone) {
                queue.inFlightId = null;
                synchronized (queue) {
                    JSONObject entry = queue.findEntry(doneId);
                    if (entry != null) {
                        try {
                            entry.put("neudach", entry.optInt("neudach") + 1);
                            queue.save();
                        } catch (IOException | JSONException e) {
                            queue.entries = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        WebView current = activity.webView;
        // Only the activity's current WebView is torn down. Returning true in every case tells the
        // system the crash was handled, so the app process is not killed.
        if (view == current) {
            // Processus de rendu perdu : le WebView est détruit et l'activité recréée.
            if (current != null) {
                // The view is removed from its container before destroy, and the field is nulled
                // so callbacks that check for a WebView, such as VkAuthCallback, do nothing until
                // recreate builds a new one.
                activity.webContainer.removeView(current);
                activity.webView.destroy();
                activity.webView = null;
            }
            activity.recreate();
        }
        return true;
    }
}
