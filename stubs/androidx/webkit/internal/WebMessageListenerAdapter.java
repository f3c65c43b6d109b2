/*
 * Passes each message and its arguments unchanged to the held listener.
 */
package androidx.webkit.internal;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

/**
 * Stand-in for AndroidX webkit's WebMessageListener adapter: hands each message to the app's
 * listener.
 */
public final class WebMessageListenerAdapter {
    public final WebViewCompat.WebMessageListener listener;

    public WebMessageListenerAdapter(WebViewCompat.WebMessageListener listener) {
        this.listener = listener;
    }

    public void onPostMessage(WebView view, String data, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        listener.onPostMessage(view, data, sourceOrigin, isMainFrame, replyProxy);
    }
}
