package api;

/** Stand-in for the crash reporter's API address setting: only the members the app's dispatch code uses. */
public final class ApiUrlProvider {
    public final String url;

    public ApiUrlProvider(String url) {
        this.url = url;
    }
}
