package app.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

/** Posts {@link SideChannelTask}s sent to its handler as message 0. */
public final class SideChannelManager {

    public final Handler handler;

    public SideChannelManager(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Runs on the main looper. Each task is posted under its tag with id 1, the id Budilnik
        // uses for reminders.
        handler = new Handler(context.getMainLooper(), message -> {
            if (message.what == 0 && message.obj instanceof SideChannelTask) {
                SideChannelTask task = (SideChannelTask) message.obj;
                manager.notify(task.tag, 1, task.notification);
                return true;
            }
            return false;
        });
    }
}
