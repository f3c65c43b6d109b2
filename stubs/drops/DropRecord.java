package drops;

/** Stand-in for the crash reporter library's count of dropped events: only the members the app's dispatch code uses. */
public final class DropRecord {
    public final String event;
    public final String reason;
    public final int count;

    public DropRecord(String event, String reason, int count) {
        this.event = event;
        this.reason = reason;
        this.count = count;
    }
}
