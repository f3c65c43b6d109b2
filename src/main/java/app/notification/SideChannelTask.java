/*
 * Carries a notification and its tag, as the obj of message 0, to the SideChannelManager's
 * handler.
 */
package app.notification;

import android.app.Notification;

/** A notification to post through the {@link SideChannelManager}. */
public final class SideChannelTask {

    public final String packageName;
    /**
     * The handler posts under this tag with id 1, so a later task with the same tag replaces this
     * notification.
     */
    public final String tag;
    public final Notification notification;

    public SideChannelTask(String packageName, String tag, Notification notification) {
        this.packageName = packageName;
        this.tag = tag;
        this.notification = notification;
    }
}
