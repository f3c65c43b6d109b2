package http;

import java.util.List;

/** Stand-in for the HTTP client library's multipart builder: only the members the app's dispatch code uses. */
public final class MultipartBuilder {
    /** Set by the caller before parts are added. */
    public List<MultipartBody.Part> parts;

    /** Adds a plain text field. */
    public void addField(String name, String value) {
        addPart(name, null, TextBody.create(null, value));
    }

    public void addPart(String name, String fileName, ByteBody body) {
        parts.add(new MultipartBody.Part(name, fileName, body));
    }
}
