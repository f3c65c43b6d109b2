package b0;

/**
 * Stand-in for AndroidX webkit's WebViewProviderAdapter: holds the provider of one WebView.
 */
public final class n_2 {
    public final m_2.Provider a;

    public n_2(m_2.Provider a) {
        this.a = a;
    }
}
