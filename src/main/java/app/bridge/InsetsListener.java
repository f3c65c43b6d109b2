package app.bridge;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps edge-to-edge content clear of the system bars; kind 0 (the main screen, which has text
 * fields) also of the keyboard, kind 1 (help) of the bars only.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int types = WindowInsets.Type.systemBars() | (kind == 0 ? WindowInsets.Type.ime() : 0);
        Insets bars = insets.getInsets(types);
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
    }
}
