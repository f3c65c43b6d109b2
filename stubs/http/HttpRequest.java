package http;

/** Stand-in for the HTTP client library's POST request: only the members the app's dispatch code uses. */
public final class HttpRequest {
    public final String url;
    public final MultipartBody body;

    public HttpRequest(String url, MultipartBody body) {
        this.url = url;
        this.body = body;
    }
}
