package http;

/** Stand-in for the HTTP client library's byte body: only the members the app's dispatch code uses. */
public final class ByteBody {
    /** May be null, e.g. for a plain form field. */
    public final String contentType;
    public final byte[] bytes;

    public ByteBody(String contentType, byte[] bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }
}
