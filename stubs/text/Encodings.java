package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stand-in for Kotlin's Charsets: only the members the app's dispatch code uses. */
public final class Encodings {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
