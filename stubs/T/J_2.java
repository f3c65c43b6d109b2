package T;

/**
 * Stand-in for AndroidX webkit's WebViewFeature: the features that the stand-in WebView
 * plumbing (b0.m_2) provides.
 */
public final class J_2 {
    public static boolean H(String feature) {
        return "WEB_MESSAGE_LISTENER".equals(feature);
    }
}
