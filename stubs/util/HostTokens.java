package util;

import android.content.Context;

/** Stand-in for the crash reporter library's host-app token lookup: only the members the app's dispatch code uses. */
public final class HostTokens {
    /** The host app's token; this app has none, so reports go without one. */
    public static String read(Context context) {
        return null;
    }
}
