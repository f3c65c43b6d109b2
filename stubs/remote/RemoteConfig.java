package remote;

/** Stand-in for the crash reporter library's remote config: only the members the app's dispatch code uses. */
public interface RemoteConfig {
    boolean isDisabled();
}
