package b0;

/**
 * Stand-in for AndroidX webkit's internal feature flags: c is the web-message listener, d the
 * provider cache, both provided by the stand-in WebView plumbing (b0.m_2).
 */
public final class l_2 {
    public static final l_2 c = new l_2(true);
    public static final l_2 d = new l_2(true);

    public final boolean supported;

    public l_2(boolean supported) {
        this.supported = supported;
    }

    public boolean b() {
        return supported;
    }
}
