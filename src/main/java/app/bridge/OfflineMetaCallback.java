package app.bridge;

import android.webkit.ValueCallback;

import org.json.JSONObject;

import ru.valrara.app.LauncherActivity;

/**
 * Answer of the {@code bez-seti} meta script: a non-empty content is the page's name in the list of
 * saved pages. The page and its scripts and styles are then read in the WebView, with its cookies,
 * and written to the page cache on the activity's executor.
 */
public final class OfflineMetaCallback implements ValueCallback<String> {
    public final LauncherActivity activity;
    public final String url;
    /** The page's name once the meta is answered; the next answer is then the page itself. */
    public String title;
    public long generation;

    public OfflineMetaCallback(LauncherActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onReceiveValue(String result) {
        Object answer = WebDownloader.parseJson(result);
        if (title == null) {
            if (!(answer instanceof String) || ((String) answer).trim().isEmpty() || activity.webView == null) return;
            title = ((String) answer).trim();
            synchronized (activity.backupStore) {
                generation = activity.backupStore.generation;
            }
            // Same-origin reads: the page itself and its scripts and stylesheets, as [url, type, text].
            activity.webView.evaluateJavascript("(function(){function g(u){try{var x=new XMLHttpRequest();"
                + "x.open('GET',u,false);x.send();return x.status==200?[u,(x.getResponseHeader('Content-Type')||'')"
                + ".split(';')[0],x.responseText]:null}catch(e){return null}}var p=g(" + JSONObject.quote(url)
                + ");if(!p)return null;var r=[];document.querySelectorAll('script[src],link[rel=stylesheet][href]')"
                + ".forEach(function(e){var u=e.src||e.href;if(u.indexOf(location.origin+'/')==0){var t=g(u);if(t)r.push(t)}});"
                + "return{html:p[2],res:r}})()", this);
            return;
        }
        if (!(answer instanceof JSONObject) || ((JSONObject) answer).optString("html").isEmpty()) return;
        JSONObject page = (JSONObject) answer;
        activity.executor.execute(() -> activity.backupStore.save(url, title,
            page.optString("html"), page.optJSONArray("res"), generation));
    }
}
