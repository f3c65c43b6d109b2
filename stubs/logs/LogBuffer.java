package logs;

import collect.EntryDeque;
import crash.LogEntry;

/** Stand-in for the crash reporter library's recent-log buffer; callers lock entries while using it. */
public final class LogBuffer {
    public final EntryDeque<LogEntry> entries = new EntryDeque<>();
}
