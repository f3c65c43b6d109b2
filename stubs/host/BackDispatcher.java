package host;

/** Stand-in for AndroidX's OnBackPressedDispatcher, which the app only passes around. */
public final class BackDispatcher {
}
