package androidx.webkit.internal;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the WebView provider factory that AndroidX webkit reaches through the WebView APK.
 * Its provider keeps the web-message listeners of one WebView and, as WebView does, hands a page's
 * message to the listener of that name when the page's origin is allowed.
 */
public final class WebViewProviderFactory {
    public static final WebViewProviderFactory INSTANCE = new WebViewProviderFactory();

    public Provider createWebView(WebView webView) {
        return new Provider(webView);
    }

    public static final class Provider {
        public final WebView webView;
        /** Listener name to {allowed origins, handler}. */
        public final Map<String, Object[]> listeners = new LinkedHashMap<>();

        public Provider(WebView webView) {
            this.webView = webView;
        }

        public void addWebMessageListener(String name, String[] allowedOrigins, WebMessageListenerAdapter handler) {
            listeners.put(name, new Object[]{allowedOrigins, handler});
        }

        /**
         * A page of {@code origin} posts {@code data} through the object {@code name}: returns
         * whether a listener received it. Other origins do not see the object at all.
         */
        public boolean postMessage(String name, String origin, String data, JavaScriptReplyProxy reply) {
            Object[] listener = listeners.get(name);
            if (listener == null || !Arrays.asList((String[]) listener[0]).contains(origin)) return false;
            ((WebMessageListenerAdapter) listener[1]).onPostMessage(webView, data, Uri.parse(origin), true, reply);
            return true;
        }
    }
}
