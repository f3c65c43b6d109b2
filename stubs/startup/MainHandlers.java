package startup;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for AndroidX's HandlerCompat: only the members the app's dispatch code uses. */
public final class MainHandlers {
    /** A handler whose messages are not held back by sync barriers (API 28 and above). */
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
