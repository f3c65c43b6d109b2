package notifications;

import android.app.NotificationManager;
import android.os.Build;

/** Checks on the app's notification settings. */
public final class NotificationChecks {

    /** @return whether notifications are enabled for the app; below API 24 there is no such
     * switch to read, so they count as enabled. */
    public static boolean areEnabled(NotificationManager manager) {
        return Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled();
    }
}
