package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Stand-in for AndroidX webkit's WebViewCompat: only the web-message listener type.
 */
public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }
}
