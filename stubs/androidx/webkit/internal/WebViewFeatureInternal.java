package androidx.webkit.internal;

/**
 * Stand-in for AndroidX webkit's internal feature flags: the web-message listener and the
 * provider cache, both provided by the stand-in WebView plumbing (WebViewProviderFactory).
 */
public final class WebViewFeatureInternal {
    public static final WebViewFeatureInternal WEB_MESSAGE_LISTENER = new WebViewFeatureInternal(true);
    public static final WebViewFeatureInternal PROVIDER_CACHE = new WebViewFeatureInternal(true);

    public final boolean supported;

    public WebViewFeatureInternal(boolean supported) {
        this.supported = supported;
    }

    public boolean isSupportedByWebView() {
        return supported;
    }
}
