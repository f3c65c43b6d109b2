package crash;

import logs.LogBuffer;
import tracer.TracerContext;
import upload.CrashUploader;

/** Stand-in for the crash reporter library's non-fatal reporter: only the members the app's dispatch code uses. */
public class CrashReporter {
    public final TracerContext tracer;
    public final FeatureLimiter limiter;
    public final CrashUploader uploader;
    public final LogBuffer logBuffer;
    /** Set once a report finds the tracer disabled. */
    public boolean disabled;

    public CrashReporter(TracerContext tracer, FeatureLimiter limiter, CrashUploader uploader, LogBuffer logBuffer) {
        this.tracer = tracer;
        this.limiter = limiter;
        this.uploader = uploader;
        this.logBuffer = logBuffer;
    }
}
