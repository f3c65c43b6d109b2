/*
 * Checks LauncherActivity's offline copies by driving its WebViewClient with fake requests and
 * errors, filling backupStore directly or through page-script answers, and flipping reachability
 * with Pages.online. save writes one page with one CSS resource at the store's current generation.
 * serve asks shouldInterceptRequest and renders the response as its mime type and body. Copies
 * land in kopii under filesDir with index.json, and queued forms land under ochered.
 */
package ru.valrara.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.webkit.*;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline copies: the no-connection screen, saving, serving and wiping copies. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    static final String SITE = "https://fieldnote.example", LES = SITE + "/put/les/";
    /**
     * Served copies carry this meta; the tests look for it in the HTML returned.
     */
    static final String MARK = "<meta name=\"bez-seti-kopiya\" content=\"da\">";
    LauncherActivity a;
    WebViewClient c;

    void begin(boolean online) {
        Pages.online(online);
        a = Pages.start(null);
        c = shadowOf(a.webView).getWebViewClient();
    }

    void fail(String url, boolean main, int code) {
        c.onReceivedError(a.webView, Pages.request(url, "GET", main), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "e"; }
        });
    }

    boolean screen() { return a.contentScroll.getVisibility() == View.VISIBLE; }

    void save(String url, String title) {
        a.backupStore.save(url, title, "<html><head><title>" + title + "</title></head></html>",
            new JSONArray().put(new JSONArray().put(SITE + "/s.css").put("text/css").put("b{}")), a.backupStore.generation);
    }

    String serve(String url, String method, boolean main) throws Exception {
        WebResourceResponse r = c.shouldInterceptRequest(a.webView, Pages.request(url, method, main));
        // null means no copy was served and WebView fetches the request itself.
        return r == null ? null : r.getMimeType() + " " + new String(r.getData().readAllBytes(), UTF_8);
    }

    String title;

    WebView titled() {
        // The title is read from the field at call time, so a test can change it after the page
        // has started.
        return new WebView(a) {
            @Override public String getTitle() { return title; }
        };
    }

    String lastJs() { return shadowOf(a.webView).getLastEvaluatedJavascript(); }

    @Test
    public void offlineScreenRetriesListsCopiesAndOpensHelp() throws Exception {
        begin(false);
        save(LES, "Лес");
        // A host-lookup error while offline shows the screen; retry reloads once and stays
        // disabled while the page opens.
        fail(SITE + "/", true, WebViewClient.ERROR_HOST_LOOKUP);
        assertTrue(screen());
        assertEquals("Нет связи с интернетом", a.titleView.getText().toString());
        a.retryButton.performClick();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        assertEquals("Открываю…", a.retryButton.getText().toString());
        assertFalse(a.retryButton.isEnabled());
        // A further network error re-enables retry.
        fail(SITE + "/", true, WebViewClient.ERROR_CONNECT);
        assertTrue(a.retryButton.isEnabled());
        // Each saved copy is listed as a button showing its title followed by ›.
        assertEquals(1, a.savedPagesList.getChildCount());
        Button page = (Button) a.savedPagesList.getChildAt(0);
        assertEquals("Лес  ›", page.getText().toString());
        a.offlineButton.performClick();
        assertEquals(PomoshActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Pages.online(true);
        // Tapping a copy loads its URL, and serving that URL returns the HTML with MARK inserted.
        page.performClick();
        assertEquals(LES, shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(serve(LES, "GET", true).contains(MARK));
    }

    @Test
    public void onlineScreenOnlyOnNetworkErrorsOrTitleAndPrefersCopy() throws Exception {
        begin(true);
        // Online, neither a non-network error code nor a subframe error shows the screen.
        fail(SITE + "/", true, WebViewClient.ERROR_BAD_URL);
        fail(SITE + "/", false, WebViewClient.ERROR_HOST_LOOKUP);
        assertFalse(screen());
        title = "Нет связи — Путь наблюдателя";
        // A page that finishes with this title shows the screen, under a different heading than
        // the offline one.
        c.onPageFinished(titled(), SITE + "/");
        assertTrue(screen());
        assertEquals("Сайт не открылся", a.titleView.getText().toString());
        save(LES, "Лес");
        // With a copy saved, a main-frame timeout loads the copy's URL instead, and it is served
        // as text/html.
        fail(LES, true, WebViewClient.ERROR_TIMEOUT);
        assertEquals(LES, shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(serve(LES, "GET", true).startsWith("text/html "));
    }

    @Test
    public void pageTitledLateWithCopyShowsCopy() throws Exception {
        begin(true);
        save(LES, "Лес");
        WebView titled = titled();
        c.onPageStarted(titled, LES, null);
        c.onPageCommitVisible(titled, LES);
        title = "Нет связи — Путь наблюдателя";
        // The title reads as the error only at onPageFinished, after commit, and that still
        // switches to the copy.
        c.onPageFinished(titled, LES);
        assertEquals(LES, shadowOf(a.webView).getLastLoadedUrl());
        assertNotNull(serve(LES, "GET", true));
    }

    @Test
    public void savesPageWhoseMetaAsks() throws Exception {
        begin(true);
        // On a site page the app first evaluates a script reading the bez-seti meta; a non-empty
        // answer leads to a second script whose html and res are stored.
        c.onPageFinished(a.webView, LES);
        assertTrue(lastJs().contains("bez-seti"));
        Pages.answer(a, "\"Лес\"");
        Pages.answer(a, "{\"html\":\"<p>лес</p>\",\"res\":[[\"" + SITE + "/s.css\",\"text/css\",\"b{}\"]]}");
        a.executor.submit(() -> {}).get();
        File dir = new File(a.getFilesDir(), "kopii");
        JSONObject index = new JSONObject(new String(Files.readAllBytes(new File(dir, "index.json").toPath()), UTF_8));
        JSONObject entry = index.getJSONArray("stranicy").getJSONObject(0);
        // The index keeps the path without its host, plus the title.
        assertEquals("/put/les/ Лес", entry.getString("put") + " " + entry.getString("nazvanie"));
        assertEquals("<p>лес</p>", new String(Files.readAllBytes(new File(dir, entry.getString("f")).toPath()), UTF_8));
        assertEquals("b{}", new String(a.backupStore.getResource(SITE + "/s.css").data, UTF_8));
        // A fresh copy is not read again on the next finish; moving vremya 400000 ms back, over
        // six minutes, makes the meta read happen again.
        c.onPageFinished(a.webView, LES);
        assertFalse(lastJs().contains("bez-seti"));
        entry.put("vremya", System.currentTimeMillis() - 400000);
        a.backupStore.index = index;
        c.onPageFinished(a.webView, LES);
        assertTrue(lastJs().contains("bez-seti"));
    }

    @Test
    public void emptyMetaForeignPageOrCopySavesNothing() throws Exception {
        begin(true);
        c.onPageFinished(a.webView, SITE + "/a/");
        // An empty meta answer evaluates no second script, so the meta read stays the last script.
        Pages.answer(a, "\"\"");
        assertTrue(lastJs().contains("bez-seti"));
        // Off-site pages get no meta read.
        c.onPageFinished(a.webView, "https://example.com/a/");
        assertFalse(lastJs().contains("bez-seti"));
        Pages.online(false);
        save(LES, "Лес");
        a.backupStore.index.getJSONArray("stranicy").getJSONObject(0).put("vremya", 0);
        // After the copy itself was served, finishing that page starts no meta read, even with
        // vremya at 0.
        serve(LES, "GET", true);
        c.onPageFinished(a.webView, LES);
        assertFalse(lastJs().contains("bez-seti"));
        a.executor.submit(() -> {}).get();
        assertFalse(a.backupStore.hasPage(SITE + "/a/"));
    }

    @Test
    public void servesCopyOfflineAndStatusLine() throws Exception {
        begin(false);
        save(LES, "Лес");
        // The query is ignored when matching a copy, and MARK is placed first in head.
        assertTrue(serve(LES + "?x=1", "GET", true).startsWith("text/html <html><head>" + MARK));
        assertEquals("text/css b{}", serve(SITE + "/s.css", "GET", false));
        c.onPageFinished(a.webView, LES);
        // While pages are served from copies offline, the status line reports it.
        assertTrue(a.statusText.getText().toString().contains("Без сети."));
        serve(LES, "GET", true);
        Pages.online(true);
        c.onPageFinished(a.webView, LES);
        assertTrue(a.statusText.getText().toString().contains("Связь вернулась."));
        // After the return of connection was shown, copies are no longer served, for pages or
        // resources.
        assertNull(serve(LES, "GET", true));
        assertNull(serve(SITE + "/s.css", "GET", false));
        // The next finish hides the status line.
        c.onPageFinished(a.webView, LES);
        assertEquals(View.GONE, a.statusText.getVisibility());
        Pages.online(false);
        // Only GET requests for saved pages are served.
        assertNull(serve(LES, "POST", true));
        assertNull(serve(SITE + "/b/", "GET", true));
    }

    @Test
    public void logoutOrDeletePostWipesCopiesAndOutbox() throws Exception {
        for (String path : new String[] {"/accounts/logout/", "/put/steret/", "/profile/delete/"}) {
            begin(true);
            save(LES, "Лес");
            // Queues a form save through the bridge so that the queue file exists.
            Pages.post(a, SITE, "{\"id\":1,\"komanda\":\"zapisat\",\"dannye\":{\"stranica\":\"/put/les/\","
                + "\"dejstvie\":\"/put/les/save/\",\"polya\":[[\"csrfmiddlewaretoken\",\"t\"]]}}");
            File queue = new File(a.getFilesDir(), "ochered/ochered.json");
            // GET, a subframe POST and a POST to the path without its last slash all leave the
            // copies and queue in place.
            serve(SITE + path, "GET", true);
            serve(SITE + path, "POST", false);
            serve(SITE + path.substring(0, path.length() - 1), "POST", true);
            assertTrue(a.backupStore.hasPage(LES) && queue.exists());
            // A main-frame POST to the path arrives between the two answers of a save; the wipe
            // removes everything, and the html answered afterwards is not written either.
            c.onPageFinished(a.webView, SITE + "/a/");
            Pages.answer(a, "\"A\"");
            serve(SITE + path, "POST", true);
            Pages.answer(a, "{\"html\":\"<p>a</p>\"}");
            a.executor.submit(() -> {}).get();
            assertEquals(0, new File(a.getFilesDir(), "kopii").list().length);
            assertFalse(queue.exists());
            assertFalse(a.backupStore.hasPage(LES));
        }
    }
}
