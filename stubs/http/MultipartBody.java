package http;

import java.util.List;

/** Stand-in for the HTTP client library's multipart body: only the members the app's dispatch code uses. */
public final class MultipartBody {
    public final String boundary;
    public final List<Part> parts;

    public MultipartBody(String boundary, List<Part> parts) {
        this.boundary = boundary;
        this.parts = parts;
    }

    /** One form field or file; fileName is null for a plain field. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final ByteBody body;

        public Part(String name, String fileName, ByteBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }
    }
}
