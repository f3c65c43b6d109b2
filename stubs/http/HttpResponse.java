package http;

import java.io.Closeable;

/** Stand-in for the HTTP client library's response; closing it is left to the client that made it. */
public abstract class HttpResponse implements Closeable {
    public final int code;
    public final String message;
    public final ByteBody body;

    public HttpResponse(int code, String message, ByteBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }
}
