/*
 * Drives LauncherActivity's download path under Robolectric. A test starts a download through the
 * WebView's DownloadListener, feeds the page's answers to the evaluated helper calls back through
 * Pages.answer, and lets the save run on activity.executor. It then checks what reached the shadow
 * content resolver (inserts, updates, deletes and written bytes), along with the toasts and
 * started intents. setUp builds a fresh activity for each test, so entry ids restart at 1. expect
 * must register a stream for an id before the save writes to it, and finish must run after each
 * answered step so that results exist before they are asserted.
 */
package ru.valrara.app;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Downloads of data: and blob: links into «Загрузки» (MediaStore), their failures, the page helper script. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Toast text that every failing save in failedSavesLeaveNoEntry is expected to leave as the
     * latest toast.
     */
    private static final String FAILED = "Не удалось сохранить файл.";
    private LauncherActivity activity;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        activity = Pages.start(null);
        // The shadow resolver is kept to read back insert, update and delete statements and to
        // plug in output streams for entries.
        resolver = shadowOf(activity.getContentResolver());
    }

    /** Collects the bytes written to entry id (Robolectric's FakeMediaProvider numbers entries 1, 2, … in each test). */
    private ByteArrayOutputStream expect(int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // After this, opening an output stream on that entry URI writes into out, so the saved
        // bytes can be compared as a string.
        resolver.registerOutputStream(entry(id), out);
        return out;
    }

    private static Uri entry(int id) {
        // Entry URIs are the Downloads collection plus the numeric id, the same form the update
        // statements and the view intent are compared against.
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    private void download(String url, String mime) {
        // The user agent and content disposition are fixed and the length is 0; tests pass a null
        // mime to check that the type is taken from the data: header.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "UA", "", mime, 0);
    }

    /** Lets the save executor finish, then runs what it posted to the main thread. */
    private void finish() throws Exception {
        // get() blocks until this no-op has run; it is submitted after the save, and idle(0) then
        // runs the toast and intent work posted back to the main thread.
        activity.executor.submit(() -> { }).get();
        Pages.idle(0);
    }

    private String js() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** A column of the last inserted entry. */
    private String inserted(String column) {
        // Insert statements are kept in order, so the last one is the newest entry; IS_PENDING
        // comes back as the strings "1" or "0".
        return resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1).getContentValues().getAsString(column);
    }

    @Test
    public void dataLinkIsSavedUnderThePagesName() throws Exception {
        ByteArrayOutputStream out = expect(1);
        download("data:text/plain;base64,SGVsbG8=", null);
        // The app first asks the page helper for a file name, passing the data: URL; the assert
        // message prints the whole script on failure.
        assertTrue(js(), js().startsWith("window.__nbl?__nbl.imya(\"data:text"));
        // The page answers with a JSON string, which becomes DISPLAY_NAME.
        Pages.answer(activity, "\"zametka.txt\"");
        finish();

        assertEquals("Hello", out.toString("UTF-8"));
        assertEquals("zametka.txt", inserted(DISPLAY_NAME));
        assertEquals("text/plain", inserted(MIME_TYPE));
        // The entry is inserted with IS_PENDING 1 and cleared to 0 by one update on the same URI,
        // so the file is hidden from other apps until it is written.
        assertEquals("1", inserted(IS_PENDING));
        assertEquals(entry(1), resolver.getUpdateStatements().get(0).getUri());
        assertEquals("0", resolver.getUpdateStatements().get(0).getContentValues().getAsString(IS_PENDING));
        assertEquals("Файл сохранён в «Загрузки»: zametka.txt", ShadowToast.getTextOfLatestToast());
        // The saved entry is handed on to open, with its type and the read grant.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(entry(1), view.getData());
        assertEquals("text/plain", view.getType());
        // Masking checks only that the read grant is present, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // No app on the phone opens it: the toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The second entry gets id 2; the stream is registered only so the write has a target.
        expect(2);
        download("data:text/csv,a", null);
        Pages.answer(activity, "\"t.csv\"");
        finish();
        assertEquals("Нечем открыть этот файл на телефоне.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataLinkNamingAndDecodingRules() throws Exception {
        // Not base64: percent-decoded as UTF-8, "+" kept; the type comes from the header; no name → "fajl.csv".
        ByteArrayOutputStream out = expect(1);
        // The header type Text/CSV comes back lower-cased as text/csv, its charset parameter
        // dropped, and the default name takes its extension from it.
        download("data:Text/CSV;charset=utf-8,a%2Cb+%D0%AF", null);
        Pages.answer(activity, "\"\"");
        finish();
        assertEquals("a,b+Я", out.toString("UTF-8"));
        assertEquals("fajl.csv", inserted(DISPLAY_NAME));
        assertEquals("text/csv", inserted(MIME_TYPE));

        // "base64" in any case; path separators and control characters become "_"; no header type → text/plain.
        out = expect(2);
        download("data:;BASE64,SGk=", null);
        // The Java literal gives the page answer " ../a\\b\t.txt " in JSON, which decodes to ../a,
        // a backslash, b, a tab and .txt between spaces. The spaces are dropped and the slash,
        // backslash and tab each become _, giving .._a_b_.txt.
        Pages.answer(activity, "\" ../a\\\\b\\t.txt \"");
        finish();
        assertEquals("Hi", out.toString("UTF-8"));
        assertEquals(".._a_b_.txt", inserted(DISPLAY_NAME));
        assertEquals("text/plain", inserted(MIME_TYPE));
        // Both saves completed, so each entry got exactly its one IS_PENDING update.
        assertEquals(2, resolver.getUpdateStatements().size());
    }

    @Test
    public void blobLinkIsReadInChunks() throws Exception {
        ByteArrayOutputStream out = expect(1);
        // The JSON-quoted blob URL is the key every helper call is addressed with.
        String blob = "blob:https://fieldnote.example/0f1e", key = JSONObject.quote(blob);
        // The mixed-case type carries a parameter; only the lower-cased base type application/pdf
        // reaches MIME_TYPE.
        download(blob, "Application/PDF; charset=binary");
        // For blob: links the app asks the helper for the blob's size and name; the expression
        // yields '' when the helper is absent from the page.
        assertEquals("window.__nbl?__nbl.blob(" + key + "):''", js());
        // The page reports d 16 and the name in i; the insert happens on the executor, before any
        // chunk is asked for.
        Pages.answer(activity, "{\"d\":16,\"i\":\"otchet.pdf\"}");
        finish();
        // The first chunk is asked for from offset 0 with a 524288 limit.
        assertEquals("__nbl.kusok(" + key + ",0,524288)", js());
        Pages.answer(activity, "\"SGVsbG8g\"");
        // The next offset is 8, the character length of the first answer, even though that answer
        // decodes to six bytes.
        assertEquals("__nbl.kusok(" + key + ",8,524288)", js());
        Pages.answer(activity, "\"d29ybGQh\"");
        // Two 8-character chunks reach d 16, so the app stops asking and tells the page to drop
        // its copy with ubrat.
        assertEquals("window.__nbl&&__nbl.ubrat(" + key + ")", js());
        finish();

        assertEquals("Hello world!", out.toString("UTF-8"));
        assertEquals("otchet.pdf", inserted(DISPLAY_NAME));
        assertEquals("application/pdf", inserted(MIME_TYPE));
        assertEquals(entry(1), resolver.getUpdateStatements().get(0).getUri());
        assertEquals("Файл сохранён в «Загрузки»: otchet.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSavesLeaveNoEntry() throws Exception {
        // No comma: nothing is created.
        download("data:text/plainSGVsbG8", null);
        Pages.idle(0);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, resolver.getInsertStatements().size());

        // Bad base64 (a cut-off quantum): the entry is created, then deleted.
        ShadowToast.reset();
        expect(1);
        download("data:application/pdf;base64,SGVsb", null);
        Pages.answer(activity, "\"x.pdf\"");
        finish();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getDeletedUris().contains(entry(1)));

        // The page could not read the blob.
        ShadowToast.reset();
        // The empty answer to the blob request means the page had no data; the insert count stays
        // at 1, from the pdf attempt.
        download("blob:https://fieldnote.example/a", null);
        Pages.answer(activity, "\"\"");
        finish();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals(1, resolver.getInsertStatements().size());

        // An empty chunk ends the download: the page's copy is dropped and the entry deleted.
        ShadowToast.reset();
        // The failed pdf used id 1, so this entry is 2.
        expect(2);
        String blob = "blob:https://fieldnote.example/b";
        download(blob, null);
        Pages.answer(activity, "{\"d\":16,\"i\":\"y\"}");
        finish();
        // One 8-character chunk falls short of d 16; the empty chunk after it aborts the transfer.
        Pages.answer(activity, "\"SGVsbG8g\"");
        Pages.answer(activity, "\"\"");
        assertEquals("window.__nbl&&__nbl.ubrat(" + JSONObject.quote(blob) + ")", js());
        finish();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getDeletedUris().contains(entry(2)));
        // No save in this test completed, so no IS_PENDING update was issued.
        assertEquals(0, resolver.getUpdateStatements().size());
    }

    @Test
    public void helperScriptIsInjectedOnSitePagesOnly() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String script = activity.downloader.buildScript();
        activity.webView.loadUrl("https://m.fieldnote.example/put/");
        client.onPageCommitVisible(activity.webView, "https://m.fieldnote.example/put/");
        // On a site page, commit evaluates exactly the script buildScript returns.
        assertEquals(script, js());

        // A host that merely begins with the site's name and the plain-http origin must both be
        // refused the script.
        for (String other : new String[] {"https://fieldnote.example.evil.test/", "http://fieldnote.example/"}) {
            activity.webView.loadUrl(other);
            // Evaluating "0" first sets a marker, so any injection on commit would replace it and
            // fail the check.
            activity.webView.evaluateJavascript("0", null);
            client.onPageCommitVisible(activity.webView, other);
            assertEquals(other, "0", js());
        }
    }
}
