package app.window;

import android.view.Window;

/** System bar settings of a window (API 29+). */
public final class WindowHelper {
    /** Turns off the system's contrast scrim on the status bar, so its chosen colour shows. */
    public static void adjustStatusBar(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    /** Turns off the system's contrast scrim on the navigation bar, so its chosen colour shows. */
    public static void adjustNavigationBar(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
