package app.insets;

import android.view.Window;
import android.view.WindowInsetsController;

/** Edge-to-edge drawing and bar appearance (API 30+). */
public final class InsetsHelper {
    /** Lets the window's content draw behind the system bars. */
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Sets the light status and navigation bar bits to appearance; other appearance bits stay. */
    public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
