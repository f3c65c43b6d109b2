package resources;

import java.io.Closeable;

/** Stand-in for Kotlin's closeFinally: only the members the app's dispatch code uses. */
public final class Closeables {
    /** Closes closeable after cause was thrown; a failure to close is added to cause as suppressed. */
    public static void closeWith(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable e) {
            cause.addSuppressed(e);
        }
    }
}
