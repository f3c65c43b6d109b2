package androidx.webkit.internal;

/**
 * Stand-in for AndroidX webkit's WebViewProviderAdapter: holds the provider of one WebView.
 */
public final class WebViewProviderAdapter {
    public final WebViewProviderFactory.Provider provider;

    public WebViewProviderAdapter(WebViewProviderFactory.Provider provider) {
        this.provider = provider;
    }
}
