package app.bridge;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URL helpers.
 */
public final class UrlUtils {
    /** The normalized raw path of the URL ("/" when empty), or null when it is not a valid URL. */
    public static String pathOf(String url) {
        try {
            String path = new URI(url).normalize().getRawPath();
            return path == null || path.isEmpty() ? "/" : path;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
