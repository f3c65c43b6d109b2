package app.concurrent;

/**
 * Identity hashes as debug text.
 */
public final class Identity {
    /** The object's identity hash in hex, e.g. "1b6d3586". */
    public static String hashOf(Object object) {
        return Integer.toHexString(System.identityHashCode(object));
    }
}
