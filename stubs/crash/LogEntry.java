package crash;

/** Stand-in for the crash reporter library's log entry: only the members the app's dispatch code uses. */
public final class LogEntry {
    /** Milliseconds since the epoch. */
    public final long timestamp;
    public final String message;

    public LogEntry(long timestamp, String message) {
        this.timestamp = timestamp;
        this.message = message;
    }
}
