package tracer;

import api.ApiUrlProvider;

/** Stand-in for the crash reporter library's configuration: only the members the app's dispatch code uses. */
public final class TracerConfiguration {
    public final ApiUrlProvider apiUrlProvider;

    public TracerConfiguration(ApiUrlProvider apiUrlProvider) {
        this.apiUrlProvider = apiUrlProvider;
    }
}
