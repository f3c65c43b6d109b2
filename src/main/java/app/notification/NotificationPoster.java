package app.notification;

import android.app.NotificationManager;
import android.content.Context;

/** Access to the system notification manager, and the process-wide side channel. */
public final class NotificationPoster {

    /** Guards the lazy creation of {@link #sideChannelManager}. */
    public static final Object LOCK = new Object();
    /** Created on first use under {@link #LOCK}. */
    public static SideChannelManager sideChannelManager;

    public final NotificationManager manager;

    public NotificationPoster(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }
}
