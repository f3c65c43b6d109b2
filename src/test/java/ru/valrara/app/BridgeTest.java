/*
 * Robolectric tests that drive the launcher activity's page bridge through the Pages helpers and
 * through the WebViewClient the activity installs. Messages from the site origin get exactly one
 * reply. The outbox commands store, list, take and claim form entries. The client's interception
 * and error callbacks then send a claimed entry, count its failures, remove it or keep it. Each
 * test starts a new online activity.
 */
package ru.valrara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.*;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page bridge: one reply a message, the outbox commands, and sending the outbox. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * add("les", ...) stores a form at LES with SAVE as its action.
     */
    static final String SITE = "https://fieldnote.example", LES = SITE + "/put/les/", SAVE = LES + "save/";
    /**
     * Accepted entries need the token pair first, though its value may be empty; BAD is the full
     * reply to a refused zapisat.
     */
    static final String TOKEN = "[\"csrfmiddlewaretoken\",\"t\"]", BAD = "{\"id\":7,\"oshibka\":\"неверная запись\"}";
    LauncherActivity a;
    WebViewClient c;

    @Before
    public void begin() {
        Pages.online(true);
        a = Pages.start(null);
        c = shadowOf(a.webView).getWebViewClient();
    }

    String send(String komanda, String dannye) {
        // Fails unless exactly one reply comes back, so every command answers once.
        List<String> r = Pages.post(a, SITE, "{\"id\":7,\"komanda\":\"" + komanda + "\",\"dannye\":" + dannye + "}");
        assertEquals(1, r.size());
        return r.get(0);
    }

    JSONObject ok(String komanda, String dannye) throws JSONException {
        // getJSONObject throws on a reply that carries oshibka instead of otvet.
        return new JSONObject(send(komanda, dannye)).getJSONObject("otvet");
    }

    String zapisat(String stranica, String dejstvie, String polya) {
        return send("zapisat", "{\"stranica\":\"" + stranica + "\",\"dejstvie\":\"" + dejstvie + "\",\"polya\":" + polya + "}");
    }

    /**
     * Stores the form /put/slug/ with action /put/slug/save/ and returns the id the bridge gave
     * it.
     */
    String add(String slug, String tekst) throws JSONException {
        String r = zapisat("/put/" + slug + "/", "/put/" + slug + "/save/", "[" + TOKEN + ",[\"tekst\",\"" + tekst + "\"]]");
        return new JSONObject(r).getJSONObject("otvet").getString("id");
    }

    JSONArray entries() throws JSONException { return ok("ochered", "{}").getJSONArray("zapisi"); }

    boolean claim(String id) throws JSONException { return ok("otpravlyayu", "{\"id\":\"" + id + "\"}").getBoolean("da"); }

    void load(String url, String method) { c.shouldInterceptRequest(a.webView, Pages.request(url, method, true)); }

    /**
     * Reports an HTTP error on the POST to SAVE; the request flag is false only for 500, which
     * leaves neudach unchanged in the test below.
     */
    void status(int code) {
        c.onReceivedHttpError(a.webView, Pages.request(SAVE, "POST", code != 500),
            new WebResourceResponse("text/html", "utf-8", code, "R", null, null));
    }

    @Test
    public void answersEachMessageOnceAndDropsMalformed() throws Exception {
        assertEquals("{\"id\":7,\"otvet\":{\"zapisi\":[]}}", send("ochered", "{}"));
        assertEquals("{\"id\":7,\"oshibka\":\"неизвестная команда\"}", send("nechto", "{}"));
        String good = "{\"id\":1,\"komanda\":\"zapisat\",\"dannye\":{\"stranica\":\"/put/les/\","
            + "\"dejstvie\":\"/put/les/save/\",\"polya\":[" + TOKEN + "]}}";
        // A bare string, a missing id, a wrongly cased command and a string id get no reply at
        // all, and neither does a good message from another origin.
        for (String m : new String[] {"zapisat", good.replace("\"id\":1,", ""), good.replace("zapisat", "Zapisat"),
                good.replace("\"id\":1", "\"id\":\"x\"")}) {
            assertTrue(Pages.post(a, SITE, m).isEmpty());
        }
        assertTrue(Pages.post(a, "https://other.example", good).isEmpty());
        assertEquals(0, entries().length());
    }

    @Test
    public void zapisatRefusesBadParts() throws Exception {
        // One value of 20001 chars is refused, yet three values of 20000 pass with an empty token
        // value and fail with t, so a total limit falls on that one char.
        String v = "x".repeat(20000), three = ",[\"a\",\"" + v + "\"],[\"b\",\"" + v + "\"],[\"c\",\"" + v + "\"]]";
        String many = "[" + TOKEN + ",[\"a\",\"\"]".repeat(40) + "]";
        // Refused: a .. segment, no leading slash, a query, no token, no fields, a name with a
        // space, a numeric value, an over-long value, an over-long total and forty extra fields.
        String[][] bad = {{"/put/../les/", "[" + TOKEN + "]"}, {"put/les/", "[" + TOKEN + "]"},
            {"/put/les/?a=1", "[" + TOKEN + "]"}, {"/put/les/", "[[\"tekst\",\"x\"]]"}, {"/put/les/", "[]"},
            {"/put/les/", "[" + TOKEN + ",[\"a b\",\"x\"]]"}, {"/put/les/", "[" + TOKEN + ",[\"a\",1]]"},
            {"/put/les/", "[" + TOKEN + ",[\"a\",\"x" + v + "\"]]"}, {"/put/les/", "[" + TOKEN + three},
            {"/put/les/", many}};
        for (String[] b : bad) assertEquals(b[0] + b[1], BAD, zapisat(b[0], "/put/les/save/", b[1]));
        // The action must be the page path plus save/, with its case kept.
        assertEquals(BAD, zapisat("/put/les/", "/put/les/delete/", "[" + TOKEN + "]"));
        assertEquals(BAD, zapisat("/put/les/", "/put/Les/save/", "[" + TOKEN + "]"));
        assertEquals(0, entries().length());
        assertTrue(zapisat("/put/les/", "/put/les/save/", "[[\"csrfmiddlewaretoken\",\"\"]" + three).contains("otvet"));
    }

    @Test
    public void keepsTenReplacesSameFormAndSurvivesRestart() throws Exception {
        // Ten entries fill the outbox; an eleventh form gets the no-space message.
        for (int i = 0; i < 10; i++) add("s" + i, "x");
        assertTrue(zapisat("/put/x/", "/put/x/save/", "[" + TOKEN + "]").contains("в телефоне нет места"));
        // The same form again replaces s0's entry at index 0, under a fresh id and with the new
        // tekst.
        assertEquals("z11", add("s0", "new"));
        JSONArray all = entries();
        assertEquals(10, all.length());
        assertEquals("z11 new", all.getJSONObject(0).getString("id") + " "
            + all.getJSONObject(0).getJSONArray("polya").getJSONArray(1).getString(1));
        // zabrat removes an entry once; a second call gets da false, and an id without its z gets
        // an error.
        assertTrue(ok("zabrat", "{\"id\":\"z11\"}").getBoolean("da"));
        assertFalse(ok("zabrat", "{\"id\":\"z11\"}").getBoolean("da"));
        assertTrue(send("zabrat", "{\"id\":\"11\"}").contains("oshibka"));
        // A new activity still sees nine entries and keeps counting ids.
        a = Pages.start(null);
        assertEquals(9, entries().length());
        assertEquals("z12", add("t", "x"));
    }

    @Test
    public void claimsOneAtATimeUntilDoneOrExpired() throws Exception {
        String z1 = add("a", "x"), z2 = add("les", "x");
        // Only one claim at a time, and a claimed entry can't be claimed again.
        assertTrue(claim(z1));
        assertFalse(claim(z2));
        assertFalse(claim(z1));
        // Moving the claim time back 61000 expires z1's claim, so z2 can be claimed.
        a.uploadQueue.inFlightSince -= 61000;
        assertTrue(claim(z2));
        load(SAVE, "POST");
        // After z2's POST has gone out, the same shift frees nothing for z1; the GET of LES that
        // follows removes z2.
        a.uploadQueue.inFlightSince -= 61000;
        assertFalse(claim(z1));
        load(LES, "GET");
        assertEquals(z1, entries().getJSONObject(0).getString("id"));
        assertEquals(1, entries().length());
        assertFalse(claim("z9"));
        assertTrue(send("otpravlyayu", "{\"id\":\"9\"}").contains("oshibka"));
    }

    @Test
    public void postToClaimedActionThenPageFinishRemovesEntry() throws Exception {
        assertTrue(claim(add("les", "x")));
        // A POST to another action doesn't count, so finishing LES keeps the entry; a POST to SAVE
        // followed by a finished page removes it.
        load(SITE + "/put/drugoe/save/", "POST");
        load(LES, "GET");
        c.onPageFinished(a.webView, LES);
        assertEquals(1, entries().length());
        load(SAVE, "POST");
        c.onPageFinished(a.webView, LES);
        assertEquals(0, entries().length());
    }

    @Test
    public void httpErrorsCountFailuresUntilRefused() throws Exception {
        String z1 = add("les", "x");
        for (int i = 1; i <= 2; i++) {
            assertTrue(claim(z1));
            load(SAVE, "POST");
            // In each round, 500 and 200 leave neudach as it was and 400 adds one; after two
            // failures the entry can't be claimed.
            status(500);
            status(200);
            assertEquals(i - 1, entries().getJSONObject(0).getInt("neudach"));
            status(400);
            assertEquals(i, entries().getJSONObject(0).getInt("neudach"));
        }
        assertFalse(claim(z1));
    }

    @Test
    public void networkErrorAfterPostShowsEntryPageFromCopy() throws Exception {
        a.backupStore.save(LES, "Лес", "<html></html>", null, 0);
        String z1 = add("les", "x");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "e"; }
        };
        for (int back = 0; back < 2; back++) {
            assertTrue(claim(z1));
            load(SAVE, "POST");
            // A connect error on the claimed POST hides contentScroll; goBack runs only in the
            // second round, once the history holds LES then SAVE.
            c.onReceivedError(a.webView, Pages.request(SAVE, "POST", true), error);
            Pages.idle(0);
            assertEquals(View.GONE, a.contentScroll.getVisibility());
            assertEquals(back, shadowOf(a.webView).getGoBackInvocations());
            shadowOf(a.webView).pushEntryToHistory(LES);
            shadowOf(a.webView).pushEntryToHistory(SAVE);
        }
        // LES is loaded again, interception answers its GET, and the entry stays.
        assertEquals(LES, shadowOf(a.webView).getLastLoadedUrl());
        assertNotNull(c.shouldInterceptRequest(a.webView, Pages.request(LES, "GET", true)));
        assertEquals(1, entries().length());
    }
}
