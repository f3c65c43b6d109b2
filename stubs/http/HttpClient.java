package http;

import java.io.IOException;

/** Stand-in for the HTTP client library's client: only the members the app's dispatch code uses. */
public interface HttpClient {
    HttpResponse execute(HttpRequest request) throws IOException;
}
