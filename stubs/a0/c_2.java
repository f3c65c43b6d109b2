package a0;

import java.util.WeakHashMap;

/**
 * Stand-in for AndroidX webkit's provider cache: whether it is on, and one provider per WebView.
 */
public final class c_2 {
    public static boolean a = true;
    public static final WeakHashMap b = new WeakHashMap();
}
