package app.bridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import dispatch.DispatchTask;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.valrara.app.LauncherActivity;

/**
 * Saves data: and blob: links that the page downloads into the public «Загрузки» folder. Blob
 * content is read by a page-side helper (window.__nbl) and fetched in base64 chunks.
 */
public final class WebDownloader implements DownloadListener {
    /** Base64 characters per chunk; a multiple of 4, so every chunk decodes on its own. */
    public static final int CHUNK = 512 * 1024;

    public final LauncherActivity activity;
    public final WebView webView;
    public final ExecutorService executor;
    public final Handler handler;
    /** A download start waiting for the storage permission (request 3). */
    public Runnable pendingPermissionAction;

    public WebDownloader(LauncherActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.executor = activity.executor;
        this.handler = activity.handler;
        webView.setDownloadListener(this);
    }

    /** True when the WebView shows an https page of the site. */
    public boolean isReady() {
        return PageCache.pagePath(webView.getUrl()) != null;
    }

    /**
     * The page-side helper, defined once per page: imya gives the download name of the first
     * a[download] whose href starts with a prefix, blob reads a blob into base64 kept under its
     * URL, kusok returns a slice of that text and ubrat forgets it.
     */
    public String buildScript() {
        return "(function(){if(window.__nbl)return;var m={};window.__nbl={"
            + "imya:function(p){var a=document.querySelectorAll('a[download]');"
            + "for(var i=0;i<a.length;i++)if(a[i].href.indexOf(p)===0)return a[i].getAttribute('download')||'';"
            + "return ''},"
            + "blob:function(u){try{var x=new XMLHttpRequest();x.open('GET',u,false);"
            + "x.overrideMimeType('text/plain; charset=x-user-defined');x.send();"
            + "var t=x.responseText,s='';"
            + "for(var i=0;i<t.length;i++)s+=String.fromCharCode(t.charCodeAt(i)&255);"
            + "var b=btoa(s);m[u]=b;return {d:b.length,i:window.__nbl.imya(u)}}catch(e){return ''}},"
            + "kusok:function(k,s,n){var b=m[k];return b===undefined?'':b.substr(s,n)},"
            + "ubrat:function(k){delete m[k]}}})()";
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        String scheme = LauncherActivity.normalizeHost(Uri.parse(url).getScheme());
        boolean isData = scheme.equals("data");
        // Other schemes are not handled here.
        if (!isData && !scheme.equals("blob")) return;
        // Below API 29 writing to Downloads needs the storage permission. The start is kept and
        // repeated by LauncherActivity once request 3 is granted.
        if (Build.VERSION.SDK_INT < 29
            && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = () ->
                onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }
        if (isData) {
            new DispatchTask(this, 9, url).run();
            return;
        }
        webView.evaluateJavascript("window.__nbl?__nbl.blob(" + JSONObject.quote(url) + "):''",
            new FileNameCallback(this, parseMimeType(mimetype, "application/octet-stream"), url, -1, true));
    }

    /** Drops the page's kept base64 text for key. */
    public void clearJsEntry(String key) {
        webView.evaluateJavascript("window.__nbl&&__nbl.ubrat(" + JSONObject.quote(key) + ")", null);
    }

    public void showSaveFailed() {
        handler.post(new SaveResultTask(this, false, null));
    }

    /**
     * Asks the page for the chunk at start; once start reaches limit the entry is dropped and the
     * target is finished on the executor (DispatchTask kind 7).
     */
    public void requestChunk(String key, long start, long limit, DownloadTarget target) {
        if (start >= limit) {
            clearJsEntry(key);
            executor.execute(new DispatchTask(this, 7, target));
            return;
        }
        webView.evaluateJavascript("__nbl.kusok(" + JSONObject.quote(key) + "," + start + "," + CHUNK + ")",
            new EvalResultCallback(this, key, target, start, limit));
    }

    /** The value of an evaluateJavascript result (JSON text); null for null, "null" or bad JSON. */
    public static Object parseJson(String result) {
        if (result == null || result.equals("null")) return null;
        try {
            return new JSONTokener(result).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The type/subtype before the first ';', trimmed and lowercased, or fallback when it does not
     * look like one. Example: " Text/CSV; charset=utf-8" gives "text/csv".
     */
    public static String parseMimeType(String header, String fallback) {
        if (header == null) return fallback;
        int semicolon = header.indexOf(';');
        String type = (semicolon >= 0 ? header.substring(0, semicolon) : header)
            .trim().toLowerCase(Locale.ROOT);
        return type.matches("[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+-]*") ? type : fallback;
    }
}
