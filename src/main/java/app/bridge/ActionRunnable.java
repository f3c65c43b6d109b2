package app.bridge;

import android.view.View;

import ru.valrara.app.LauncherActivity;

/**
 * Tâche postée par l'activité ; {@code kind} choisit l'action.
 */
public final class ActionRunnable implements Runnable {
    public final LauncherActivity activity;
    public final int kind;

    public ActionRunnable(LauncherActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The splash has faded out and is removed from layout.
                activity.splashLayer.setVisibility(View.GONE);
                break;
            case 2:
                // Idle after a touch: the page may have changed its background.
                activity.fetchPageBackground();
                break;
            default:
                // 1, after the VK ID hand-off, and 3, 8 s after start: the splash does not wait
                // for a page that may not come.
                activity.hideSplash();
                break;
        }
    }
}
