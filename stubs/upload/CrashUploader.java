package upload;

import tracer.TracerContext;

/** Stand-in for the crash reporter library's report uploader: only the members the app's dispatch code uses. */
public final class CrashUploader {
    public final TracerContext tracer;
    public final ClientHolder clientHolder;
    public final ResponseHandler responseHandler;

    public CrashUploader(TracerContext tracer, ClientHolder clientHolder, ResponseHandler responseHandler) {
        this.tracer = tracer;
        this.clientHolder = clientHolder;
        this.responseHandler = responseHandler;
    }
}
