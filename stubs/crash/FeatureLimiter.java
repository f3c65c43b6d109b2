package crash;

/** Stand-in for the crash reporter library's feature limiter: only the members the app's dispatch code uses. */
public interface FeatureLimiter {
    /** Whether feature (e.g. "CRASH_REPORT") may not run now. */
    boolean isLimited(String feature);
}
