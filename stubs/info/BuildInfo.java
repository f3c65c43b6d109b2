package info;

/** Stand-in for the crash reporter library's build description of the running app. */
public final class BuildInfo {
    public static final BuildInfo CURRENT = new BuildInfo();
}
