package androidx.webkit.internal;

import java.util.WeakHashMap;

/**
 * Stand-in for AndroidX webkit's provider cache: whether it is on, and one provider per WebView.
 */
public final class WebViewProviderCache {
    public static boolean enabled = true;
    public static final WeakHashMap providers = new WeakHashMap();
}
