/*
 * Serves app assets to a WebView and decides which navigations it may perform. Each intercepted
 * request is checked against the route table in order. The first route whose host and path prefix
 * fit supplies an asset stream. A request that no route takes gets a plain-text 404. Page loads
 * are cancelled except https pages on the asset host, and tel links are handed to the activity.
 */
package app.bridge;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import app.assets.AssetHandler;
import app.assets.PathHandler;
import common.ActivityHost;
import app.routing.RouteTable;
import ru.valrara.app.PomoshActivity;

public final class AssetWebViewClient extends WebViewClient {

    public final RouteTable routes;
    public final PomoshActivity activity;

    public AssetWebViewClient(PomoshActivity activity, RouteTable routes) {
        this.activity = activity;
        this.routes = routes;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true marks the renderer crash as handled, so the app process is not killed;
        // the activity is asked to build its native content instead.
        activity.buildNativeContent();
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        WebResourceResponse response = null;
        for (Object item : routes.paths) {
            PathHandler route = (PathHandler) item;
            AssetHandler handler = route.handler;
            // only https requests to the route's host under its path prefix are served
            if (url.getScheme().equals("http") || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                    || !url.getAuthority().equals(route.authority) || !url.getPath().startsWith(route.prefix)) {
                handler = null;
            }
            if (handler != null) {
                // Example: prefix /assets and URL path /assets/css/a.css leave /css/a.css, and its
                // leading slash is dropped below to open css/a.css; a bare / is kept as is.
                String path = url.getPath().replaceFirst(route.prefix, "");
                try {
                    // Asset paths are relative, so one leading slash is removed.
                    InputStream stream = ((PomoshActivity) handler.host.activity).getAssets().open( path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path, AssetManager.ACCESS_STREAMING);
                    // .svgz files are gzip-compressed, so the stream is unzipped before the
                    // WebView reads it.
                    if (path.endsWith(".svgz")) {
                        stream = new GZIPInputStream(stream);
                    }
                    response = new WebResourceResponse(ActivityHost.mimeTypeOf(path), null, stream);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                    // A failed open still yields a non-null, empty response, so the request is
                    // answered here and not by the 404 below.
                    response = new WebResourceResponse(null, null, null);
                }
                // The first matching route wins; later routes are not tried.
                break;
            }
        }
        return response == null ? new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null) : response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if ("tel".equals(url.getScheme())) {
            activity.dialNumber(url);
            return true;
        }
        // Returning true cancels the load in the WebView, so only https pages on the asset host
        // are navigated to.
        return !"appassets.androidplatform.net".equals(url.getHost()) || !"https".equals(url.getScheme());
    }
}
