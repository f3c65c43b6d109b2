package ru.valrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.internal.WebViewProviderAdapter;
import androidx.webkit.internal.WebViewProviderCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The page's and the host's side for the tests: starts the app and plays what WebView would do. */
public final class Pages {
    /** Starts LauncherActivity as the launcher does, with an optional VIEW link. */
    public static LauncherActivity start(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Runs the main looper's tasks due within the next {@code ms} milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sets whether the active network reaches the internet. */
    public static void online(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Answers the WebView's last evaluateJavascript call with {@code json}, as the page would. */
    @SuppressWarnings("unchecked")
    public static void answer(LauncherActivity activity, String json) {
        ValueCallback<String> callback = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(json);
    }

    /** Posts a bridge message from a page of {@code origin}; returns the replies it got. */
    public static List<String> post(LauncherActivity activity, String origin, String message) {
        List<String> replies = new ArrayList<>();
        WebViewProviderAdapter provider = (WebViewProviderAdapter) WebViewProviderCache.providers.get(activity.webView);
        provider.provider.postMessage("PutNablyudatelApp", origin, message, new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String reply) {
                replies.add(reply);
            }
        });
        return replies;
    }

    /** A request as WebView hands it to its client. */
    public static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
