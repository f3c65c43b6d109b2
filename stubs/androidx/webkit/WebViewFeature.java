package androidx.webkit;

/**
 * Stand-in for AndroidX webkit's WebViewFeature: the features that the stand-in WebView
 * plumbing (androidx.webkit.internal.WebViewProviderFactory) provides.
 */
public final class WebViewFeature {
    public static boolean isFeatureSupported(String feature) {
        return "WEB_MESSAGE_LISTENER".equals(feature);
    }
}
