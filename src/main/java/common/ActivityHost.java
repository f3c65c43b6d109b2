package common;

import java.net.URLConnection;

/**
 * Holds the activity that a bridge or asset route works for.
 */
public class ActivityHost {
    public final Object activity;

    public ActivityHost(Object activity) {
        this.activity = activity;
    }

    /** The MIME type that the file name's extension stands for, or text/plain when it is unknown. */
    public static String mimeTypeOf(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "text/plain" : type;
    }
}
