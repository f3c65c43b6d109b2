package upload;

import core.SyncLazy;
import http.HttpClient;

/** Stand-in for the crash reporter library's holder of its HTTP client: only the members the app's dispatch code uses. */
public final class ClientHolder {
    public final SyncLazy<HttpClient> client;

    public ClientHolder(SyncLazy<HttpClient> client) {
        this.client = client;
    }
}
