package http;

import java.nio.charset.StandardCharsets;

/** Stand-in for the HTTP client library's text body factory: only the members the app's dispatch code uses. */
public final class TextBody {
    /** text as UTF-8 bytes. */
    public static ByteBody create(String contentType, String text) {
        return new ByteBody(contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
