package tracer;

/** Stand-in for the crash reporter library's device description, which the app only passes along. */
public final class SystemInfo {
}
