package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import app.style.ExpandedTextStyle;
import compat.FileMover;

/** Collects a notification's fields and builds it on the reminder channel. */
public final class NotificationBuilder {

    /** Longest text kept by {@link #prepareText}. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private ExpandedTextStyle style;

    /** Holds the small icon ({@code icon}) and {@code flags} that the caller sets. */
    public final Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public PendingIntent contentIntent;
    public int visibility;
    public Notification publicVersion;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /** @return the text cut to its first 5120 chars; {@code null} stays {@code null}. */
    public static CharSequence prepareText(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    /** Sets the expanded style used by {@link #build}. */
    public void setStyle(ExpandedTextStyle style) {
        this.style = style;
    }

    /** @return the notification with the fields set here; on API 26+ it is on the reminder channel. */
    public Notification build() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, FileMover.CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setPublicVersion(publicVersion);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        Notification result = builder.build();
        // The caller's flags (e.g. FLAG_AUTO_CANCEL) are added to those the builder set.
        result.flags |= notification.flags;
        return result;
    }
}
