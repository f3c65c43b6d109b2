/*
 * Exercises LauncherActivity by calling its WebClient and ChromeClient callbacks the way WebView
 * would. Results are read from the WebView, activity and package-manager shadows. The tests cover
 * which start URL is loaded and remembered, which navigations stay in the WebView or leave as
 * intents, and the page-colour reads. They also cover back handling through backCallback,
 * fullscreen video, the file chooser with camera capture, a reload after connectivity returns,
 * rebuilding after the renderer dies, and the checks applied to VK ID authorize links.
 */
package ru.valrara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.ChromeClient;
import app.bridge.VkAuthCallback;
import app.bridge.WebClient;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** LauncherActivity's jobs: start page, navigation, theme, back, video, upload, network return, renderer loss, VK ID. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The trailing slash matters: paths are appended directly and loaded URLs are compared as
     * exact strings.
     */
    static final String SITE = "https://fieldnote.example/";
    static final String STATE = "s".repeat(32);
    /**
     * VK is a well-formed authorize link with a 32-character state and a 43-character challenge;
     * vkIdHandOff breaks one part at a time.
     */
    static final String VK = "https://id.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID"
        + "&redirect_uri=https%3A%2F%2Ffieldnote.example%2Fvk%2Fdone%2F&response_type=code"
        + "&code_challenge_method=S256&state=" + STATE + "&code_challenge=" + "c".repeat(43);

    static WebClient client(LauncherActivity a) {
        return (WebClient) shadowOf(a.webView).getWebViewClient();
    }

    static ChromeClient chrome(LauncherActivity a) {
        return (ChromeClient) shadowOf(a.webView).getWebChromeClient();
    }

    static boolean nav(LauncherActivity a, String url) {
        // True means the client took the navigation away from WebView, by loading it itself,
        // handing it to another app or blocking it; false lets WebView proceed.
        return client(a).shouldOverrideUrlLoading(a.webView, Pages.request(url, "GET", true));
    }

    static String loaded(LauncherActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test
    public void startPage() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "put/les/"))).setup();
        assertEquals(SITE + "put/les/", loaded(c.get()));
        // After the first activity pauses, a later launch with an off-site link ignores it and
        // opens put/les/ again.
        c.pause();
        LauncherActivity a = Pages.start("https://other.example/x");
        assertEquals(SITE + "put/les/", loaded(a));
        client(a).doUpdateVisitedHistory(a.webView, SITE + "dnevnik/", false);
        // The URL carrying a code query is not kept as the start page, so the next start opens
        // dnevnik/.
        client(a).doUpdateVisitedHistory(a.webView, SITE + "dnevnik/?code=1", false);
        assertEquals(SITE + "dnevnik/", loaded(Pages.start(null)));
        // A stored adres outside the site is ignored and the start falls back to SITE.
        a.prefs.edit().putString("adres", "https://other.example/").apply();
        assertEquals(SITE, loaded(Pages.start(null)));

        assertEquals(View.VISIBLE, a.splashLayer.getVisibility());
        chrome(a).onProgressChanged(a.webView, 60);
        // Progress 60 scales the progress bar to 0.6 of its width.
        assertEquals(0.6f, a.progressBar.getScaleX(), 0.001);
        client(a).onPageCommitVisible(a.webView, SITE);
        // Either onPageCommitVisible or onPageFinished hides the splash within 300 ms.
        Pages.idle(300);
        assertEquals(View.GONE, a.splashLayer.getVisibility());
        LauncherActivity b = Pages.start(null);
        client(b).onPageFinished(b.webView, SITE);
        Pages.idle(300);
        assertEquals(View.GONE, b.splashLayer.getVisibility());
    }

    @Test
    public void navigation() {
        LauncherActivity a = Pages.start(null);
        assertFalse(nav(a, SITE + "put/"));
        // The http form of a site URL is overridden and loaded again as https.
        assertTrue(nav(a, "http://fieldnote.example/put/"));
        assertEquals(SITE + "put/", loaded(a));
        assertTrue(nav(a, "https://other.example/p"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/p", out.getDataString());
        assertTrue(nav(a, "intent://scan/#Intent;scheme=zxing;package=com.zx;end"));
        assertEquals("zxing://scan/", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(nav(a, "mailto:a@b.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(nav(a, "tel:123"));
        assertEquals("tel:123", shadowOf(a).getNextStartedActivity().getDataString());
        // javascript:, file: and content: links are swallowed; the null below shows no activity
        // was started for any of them.
        for (String blocked : new String[]{"javascript:alert(1)", "file:///etc/hosts", "content://x/y"}) {
            assertTrue(nav(a, blocked));
        }
        assertNull(shadowOf(a).getNextStartedActivity());

        // With checkActivities on, nothing resolves the zxing intent, so the browser_fallback_url
        // on the site is loaded in the WebView instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(nav(a, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url="
            + Uri.encode(SITE + "app/") + ";end"));
        assertEquals(SITE + "app/", loaded(a));

        // New VIEW intents are loaded only when they point at the site; the off-site one leaves
        // novoe/ in place.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "novoe/")));
        assertEquals(SITE + "novoe/", loaded(a));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
        assertEquals(SITE + "novoe/", loaded(a));
    }

    @Test
    public void theme() {
        LauncherActivity a = Pages.start(null);
        int start = a.backgroundColor;
        // A touch release schedules a colour read 450 ms later: nothing has run at 449 ms, and the
        // script's callback exists at 450 ms.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Pages.idle(449);
        assertNull(shadowOf(a.webView).getLastEvaluatedJavascriptCallback());
        Pages.idle(1);
        ValueCallback<String> first = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        assertNotNull(first);
        // Fully transparent answers leave backgroundColor unchanged.
        Pages.answer(a, "\"rgba(0, 0, 0, 0)\"");
        Pages.answer(a, "\"transparent\"");
        assertEquals(start, a.backgroundColor);
        // A read after 1050 more ms carries a new callback.
        Pages.idle(1050);
        assertNotSame(first, shadowOf(a.webView).getLastEvaluatedJavascriptCallback());
        // Alpha is dropped and 10, 20 and 30 become 0A, 14 and 1E, giving opaque 0xFF0A141E on
        // both the field and the WebView.
        Pages.answer(a, "\"rgba(10, 20, 30, 0.5)\"");
        assertEquals(0xFF0A141E, a.backgroundColor);
        assertEquals(0xFF0A141E, shadowOf(a.webView).getBackgroundColor());
        // The colour outlasts the activity: a fresh start begins with it.
        assertEquals(0xFF0A141E, Pages.start(null).backgroundColor);
    }

    @Test
    public void back() {
        LauncherActivity a = Pages.start(null);
        WebView w = a.webView;
        shadowOf(w).setCanGoBack(true);
        // With history available, a history update installs backCallback; both the legacy
        // onBackPressed and the callback go back, giving 2 invocations.
        client(a).doUpdateVisitedHistory(w, SITE + "a/", false);
        assertNotNull(a.backCallback);
        a.onBackPressed();
        a.backCallback.onBackInvoked();
        assertEquals(2, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(w).setCanGoBack(false);
        // Without history, the callback is removed and back finishes the activity.
        client(a).doUpdateVisitedHistory(w, SITE + "b/", false);
        assertNull(a.backCallback);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fullscreenVideo() {
        LauncherActivity a = Pages.start(null);
        int[] hidden = {0};
        // Counts onCustomViewHidden calls.
        WebChromeClient.CustomViewCallback cb = () -> hidden[0]++;
        View video = new View(a);
        // The video view goes into rootLayout and back is intercepted; hiding it removes the view,
        // calls the callback once and drops backCallback.
        chrome(a).onShowCustomView(video, cb);
        assertSame(a.rootLayout, video.getParent());
        assertNotNull(a.backCallback);
        chrome(a).onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertNull(a.backCallback);

        shadowOf(a.webView).setCanGoBack(true);
        // Back during fullscreen closes only the video; goBack is not called even though history
        // exists.
        chrome(a).onShowCustomView(video, cb);
        a.onBackPressed();
        assertNull(video.getParent());
        assertEquals(2, hidden[0]);
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
    }

    static WebChromeClient.FileChooserParams params(String type) {
        // Only the mode and accept types matter to the chooser logic tested here.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileUpload() throws Exception {
        LauncherActivity a = Pages.start(null);
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        assertTrue(chrome(a).onShowFileChooser(a.webView, cb, params("image/*")));
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        assertNull(r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri u1 = Uri.parse("content://x/1"), u2 = Uri.parse("content://x/2");
        // A multiple pick arrives as ClipData, and both URIs are delivered in order.
        ClipData clip = ClipData.newRawUri("", u1);
        clip.addItem(new ClipData.Item(u2));
        Intent picked = new Intent();
        picked.setClipData(clip);
        a.onActivityResult(1, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{u1, u2}, got.get(0));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "Snap";
        // A camera now resolves, but .pdf does not accept images, so no capture intent is offered;
        // a single pick arrives as getData.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        chrome(a).onShowFileChooser(a.webView, cb, params(".pdf"));
        assertNull(shadowOf(a).getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(u1));
        assertArrayEquals(new Uri[]{u1}, got.get(1));

        // image/png allows capture: the camera intent comes first among the initial intents and
        // writes to photoUri.
        chrome(a).onShowFileChooser(a.webView, cb, params("image/png"));
        Intent cam = (Intent) shadowOf(a).getNextStartedActivityForResult().intent
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("android.media.action.IMAGE_CAPTURE", cam.getAction());
        assertEquals(a.photoUri, cam.getParcelableExtra("output"));
        // With photoFile non-empty, a result with null data delivers photoUri.
        try (FileOutputStream photo = new FileOutputStream(a.photoFile)) {
            photo.write(1);
        }
        a.onActivityResult(1, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{a.photoUri}, got.get(2));

        chrome(a).onShowFileChooser(a.webView, cb, params("image/*"));
        // Cancel still answers the callback, with null; WebView needs every chooser callback
        // answered before it will open another.
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(4, got.size());
        assertNull(got.get(3));
    }

    @Test
    public void networkReturn() {
        Pages.online(false);
        LauncherActivity a = Pages.start(null);
        // A host-lookup error on the main frame while offline shows contentScroll, the
        // no-connection screen.
        client(a).onReceivedError(a.webView, Pages.request(SITE, "GET", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, a.contentScroll.getVisibility());
        Pages.idle(1000); // splash and progress fades end
        Pages.online(true);
        Pages.idle(0); // the registered NetworkAvailableCallback hears onAvailable
        // The reload comes 1500 ms after the network returns: none at 1499 ms, one at 1500 ms.
        Pages.idle(1499);
        assertEquals(0, shadowOf(a.webView).getReloadInvocations());
        Pages.idle(1);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void rendererLoss() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        WebView lost = a.webView;
        // A loss reported for some other WebView is claimed but leaves the activity's view
        // untouched.
        assertTrue(client(a).onRenderProcessGone(new WebView(a), null));
        assertSame(lost, a.webView);
        // Losing its own WebView nulls the field; after idle the controller holds a new activity
        // that loads SITE.
        assertTrue(client(a).onRenderProcessGone(lost, null));
        assertNull(a.webView);
        Pages.idle(0);
        assertNotSame(a, c.get());
        assertEquals(SITE, loaded(c.get()));
    }

    @Test
    public void vkIdHandOff() {
        LauncherActivity a = Pages.start(null);
        assertTrue(Prilozhenie.vkIdEnabled);
        // The rows swap in a wrong client id, an http redirect, another redirect host, a token
        // response, a plain challenge method, a 31-character state, a state with a ! in it, and a
        // 42-character challenge. WebView is left to handle each one.
        String[][] bad = {{"YOUR_VK_CLIENT_ID", "other"}, {"https%3A%2F%2Ff", "http%3A%2F%2Ff"},
            {"fieldnote.example%2Fvk", "other.example%2Fvk"}, {"type=code", "type=token"},
            {"S256", "plain"}, {STATE, STATE.substring(1)}, {STATE, "s!" + STATE}, {"c".repeat(43), "c".repeat(42)}};
        for (String[] b : bad) {
            assertFalse(b[1], nav(a, VK.replace(b[0], b[1])));
        }
        // Both valid links are taken over; after idle the WebView has VK loaded, and VK is then no
        // longer overridden.
        assertTrue(nav(a, VK));
        assertTrue(nav(a, VK.replace(STATE, "t".repeat(32))));
        Pages.idle(0);
        assertEquals(VK, loaded(a));
        assertFalse(nav(a, VK));

        // onAuthCode sends the code and the given state to vk/done/ on SITE.
        new VkAuthCallback(a, STATE, VK).onAuthCode("abc");
        assertEquals(SITE + "vk/done/?code=abc&state=" + STATE, loaded(a));
    }
}
