/*
 * Drives the help screen along a user's path, then calls its WebViewClient directly. Each test
 * first calls open, which shows the launcher's no-connection screen, clicks its offline button and
 * builds the started PomoshActivity, or a subclass, from that intent. The get and follow helpers
 * pass a GET request to the client's interception and link callbacks, so asset serving, refusals,
 * outside links and dial links are checked without loading a page. When the renderer dies or the
 * page cannot be read, the activity builds native text tiles, which content and texts read back.
 */
package ru.valrara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.bridge.HtmlParser;

import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Help screen: opened from the no-connection screen, pomosh.html served from assets, the native build. */
@RunWith(RobolectricTestRunner.class)
public class PomoshTest {
    /**
     * The asset address the activity loads; the theme case expects it with a query appended.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/pomosh.html";

    /** An activity whose assets lack pomosh.html, as when reading it fails. */
    public static class NoAsset extends PomoshActivity {
        /**
         * Returns the framework's asset manager instead of the app's, so pomosh.html cannot be
         * opened and the native build falls back to its fixed tile.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /** Opens help as a user does, with «Мне сейчас плохо» on the no-connection screen. */
    private static PomoshActivity open(Class<? extends PomoshActivity> type) {
        LauncherActivity launcher = Pages.start(null);
        Pages.online(false);
        LauncherActivity.showErrorScreen(launcher, "https://fieldnote.example/", WebViewClient.ERROR_HOST_LOOKUP);
        Pages.idle(0);
        launcher.offlineButton.performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PomoshActivity.class.getName(), intent.getComponent().getClassName());
        // setClass changes only the target, so a subclass such as NoAsset starts with the same
        // action, data and extras that the button gave.
        return Robolectric.buildActivity(type, intent.setClass(launcher, type)).setup().get();
    }

    private static WebViewClient client(PomoshActivity help) {
        return shadowOf(help.webView).getWebViewClient();
    }

    private static WebResourceResponse get(PomoshActivity help, String url) {
        // A refused address must still give a response with status 404, not null, since the tests
        // read its status code.
        return client(help).shouldInterceptRequest(help.webView, Pages.request(url, "GET", true));
    }

    private static boolean follow(PomoshActivity help, String url) {
        // True means the activity handled the address itself (another site, http, a dial link);
        // false leaves the page to the WebView.
        return client(help).shouldOverrideUrlLoading(help.webView, Pages.request(url, "GET", true));
    }

    /** The native screen's views, top to bottom (inside its ScrollView). */
    private static ViewGroup content(PomoshActivity help) {
        // Expects the container's first child to be the ScrollView and that view's first child to
        // be the tile list; any other layout breaks these casts.
        return (ViewGroup) ((ViewGroup) help.container.getChildAt(0)).getChildAt(0);
    }

    private static String[] texts(PomoshActivity help) {
        String[] texts = new String[content(help).getChildCount()];
        // Every tile must be a TextView, or the cast throws.
        for (int i = 0; i < texts.length; i++) texts[i] = ((TextView) content(help).getChildAt(i)).getText().toString();
        return texts;
    }

    @Test
    public void helpPageIsOpenedAndServedFromAssets() throws Exception {
        PomoshActivity help = open(PomoshActivity.class);
        assertEquals(PAGE, shadowOf(help.webView).getLastLoadedUrl());

        WebResourceResponse page = get(help, PAGE);
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(help.getAssets().open("pomosh.html").readAllBytes(), page.getData().readAllBytes());
        assertFalse(follow(help, PAGE));

        // A bright saved window colour asks for the morning theme.
        RuntimeEnvironment.getApplication().getSharedPreferences("okno", 0).edit().putInt("fon", 0xFFF2B54B).commit();
        // A new activity is opened because the first one built its URL before the colour was
        // saved.
        assertEquals(PAGE + "?tema=utro", shadowOf(open(PomoshActivity.class).webView).getLastLoadedUrl());
    }

    @Test
    public void onlyAssetsOfTheAssetHostAreServedOrOpened() {
        PomoshActivity help = open(PomoshActivity.class);
        for (String url : new String[] {"https://appassets.androidplatform.net/res/pomosh.html",
                "https://fieldnote.example/assets/pomosh.html", "http://appassets.androidplatform.net/assets/pomosh.html"}) {
            // Each is refused: a wrong path, another host, and plain http on the asset host.
            assertEquals(url, 404, get(help, url).getStatusCode());
        }
        assertTrue(follow(help, "https://fieldnote.example/"));
        assertTrue(follow(help, "http://appassets.androidplatform.net/assets/pomosh.html"));
    }

    @Test
    public void telLinkOpensTheDialerOrSaysNothingCanDial() {
        PomoshActivity help = open(PomoshActivity.class);
        assertTrue(follow(help, "tel:88002000122"));
        Intent dial = shadowOf(help).getNextStartedActivity();
        // The link becomes an ACTION_DIAL intent that carries the same tel Uri.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:88002000122"), dial.getData());

        // With activity checking on, startActivity finds no dialer and throws; the screen must
        // catch this and show a toast with the number, without the tel: prefix.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(help, "tel:112"));
        assertNull(shadowOf(help).getNextStartedActivity());
        assertEquals("Нечем набрать номер: 112", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeBuildShowsThePagesNumbersWhenTheRendererIsGone() {
        PomoshActivity help = open(PomoshActivity.class);
        // True tells WebView the crash was handled; a null detail must be accepted, and the dead
        // view is cleared from the field.
        assertTrue(client(help).onRenderProcessGone(help.webView, null));
        assertNull(help.webView);
        String[] texts = texts(help);
        // Eight views in page order: heading, intro, link tiles whose label and note are joined by
        // a newline, and plain paragraphs.
        assertEquals(8, texts.length);
        assertEquals("Если тяжело прямо сейчас", texts[0]);
        assertTrue(texts[1], texts[1].startsWith("Ты не один. Если плохо") && texts[1].endsWith("Звонок бесплатный."));
        assertEquals("112\nесли опасность прямо сейчас", texts[2]);
        assertEquals("103\nскорая помощь", texts[3]);
        assertEquals("Экстренные службы, с любого телефона.", texts[4]);
        assertEquals("8-800-2000-122\nесли нужно поговорить", texts[5]);
        assertTrue(texts[6], texts[6].startsWith("Детский телефон доверия:") && texts[6].endsWith("круглосуточно."));
        assertTrue(texts[7], texts[7].startsWith("Номера:") && texts[7].endsWith("на декабрь 2026 года."));

        // Child 5 is the helpline tile; its click dials the link's href, not the dashed label.
        content(help).getChildAt(5).performClick();
        assertEquals(Uri.parse("tel:88002000122"), shadowOf(help).getNextStartedActivity().getData());
    }

    @Test
    public void withoutThePageANative112TileIsShown() {
        PomoshActivity help = open(NoAsset.class);
        help.buildNativeContent();
        // With no readable page, only the heading and the fixed emergency tile remain.
        assertArrayEquals(new String[] {"Если тяжело прямо сейчас", "112\nесли опасность прямо сейчас"}, texts(help));
        content(help).getChildAt(1).performClick();
        assertEquals(Uri.parse("tel:112"), shadowOf(help).getNextStartedActivity().getData());
    }

    @Test
    public void parsingRules() {
        // Tags dropped, entities decoded once, whitespace collapsed and trimmed.
        assertEquals("a & <b> \"c\" ' A\u00A0&lt;", HtmlParser.decode("  a &amp; &lt;b&gt;\n <i>&quot;c&quot;</i> &#39; &#x41;&nbsp;&amp;lt; "));
        // No match gives an empty string, not null.
        assertEquals("", HtmlParser.firstMatch("<p>x</p>", "<h1>(.*?)</h1>"));

        // A link's text splits at a spaced dash (—, – or -); otherwise there is no note.
        Matcher link = HtmlParser.LINK.matcher("<a class=\"t\" href=\"tel:8-800\">8-800 – <b>линия</b></a><a href=\"tel:1\">1</a>");
        assertTrue(link.find());
        // Group 1 is the href and group 2 the raw inner HTML, tags included; find steps from one
        // anchor to the next.
        assertEquals("tel:8-800", link.group(1));
        Matcher note = HtmlParser.LABEL_NOTE.matcher(link.group(2));
        assertTrue(note.find());
        assertEquals("8-800", note.group(1));
        // The note keeps its inner tags until decode removes them.
        assertEquals("линия", HtmlParser.decode(note.group(2)));
        assertTrue(link.find());
        // The second link has no spaced dash, so it gets no note.
        assertFalse(HtmlParser.LABEL_NOTE.matcher(link.group(2)).find());
    }
}
