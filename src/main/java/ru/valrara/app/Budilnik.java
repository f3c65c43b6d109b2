/*
 * Handles broadcasts for reminders kept as a JSON array through ReminderUtils. A "NAPOMNIT"
 * broadcast carries a reminder slug in its data URI. The receiver looks that reminder up and drops
 * the broadcast if the slug is invalid, the reminder is unknown, or its "vkl" flag is off.
 * Otherwise it turns off one-shot reminders, calls zadatBroadcast, and posts a notification tagged
 * with the slug. Time, time-zone, boot and package-replace broadcasts instead pass every stored
 * reminder to zadatBroadcast, and any other action is ignored.
 */
package ru.valrara.app;

import app.bridge.ReminderUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.notification.NotificationBuilder;
import app.notification.NotificationPoster;
import app.notification.SideChannelManager;
import app.notification.SideChannelTask;
import app.style.ExpandedTextStyle;

public class Budilnik extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent and an intent without an action are treated alike and ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }

        if ("ru.valrara.app.NAPOMNIT".equals(action)) {
            Uri data = intent.getData();
            // The slug is the scheme-specific part of the data URI, so a URI such as "x:abc"
            // yields "abc"; a missing URI gives null, which isValidSlug has to reject.
            String slug = data == null ? null : data.getSchemeSpecificPart();
            if (!ReminderUtils.isValidSlug(slug)) {
                return;
            }
            JSONArray reminders = ReminderUtils.loadAll(context);
            JSONObject reminder = ReminderUtils.findBySlug(reminders, slug);
            // optBoolean defaults to false, so a reminder without a "vkl" key is treated as off.
            if (reminder == null || !reminder.optBoolean("vkl", false)) {
                return;
            }

            // одноразовое напоминание выключается после срабатывания
            if ("raz".equals(reminder.optString("dni"))) {
                // put with a string key and a boolean value does not throw here, so the catch
                // exists only because JSONException is checked.
                try {
                    reminder.put("vkl", false);
                } catch (JSONException ignored) {
                }
                // The whole array is saved because reminder is the same object held inside
                // reminders.
                ReminderUtils.saveAll(context, reminders);
            }
            // This runs after the flag change, so zadatBroadcast receives a one-shot reminder that
            // already has "vkl" set to false.
            ReminderUtils.zadatBroadcast(context, reminder);

            // When this check fails, no notification is shown, but the saving and zadatBroadcast
            // steps above have already run.
            if (!ReminderUtils.kanalPozvolyaet(context)) {
                return;
            }
            ReminderUtils.createChannel(context);
            String slugValue = reminder.optString("slug");
            Intent open = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://fieldnote.example/put/" + slugValue + "/#do"),
                context, LauncherActivity.class);
            // Using the slug's hash as the request code keeps one PendingIntent per slug;
            // FLAG_UPDATE_CURRENT replaces that intent's contents on each firing.
            PendingIntent pending = PendingIntent.getActivity(context, slugValue.hashCode(),
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The preference defaults to false, so the title and time stay hidden unless this flag
            // was stored as true.
            boolean hasNazvanie = context
                .getSharedPreferences("napominaniya", Context.MODE_PRIVATE)
                .getBoolean("nazvanie", false);

            // версия без названия для экрана блокировки
            NotificationBuilder publicVersion = new NotificationBuilder(context);
            publicVersion.notification.icon = R.drawable.ic_bell;
            publicVersion.color = 0xFF945A00;
            publicVersion.contentTitle = NotificationBuilder.prepareText("Твоё напоминание");

            NotificationBuilder builder = new NotificationBuilder(context);
            builder.notification.icon = R.drawable.ic_bell;
            builder.color = 0xFF945A00;
            // With the flag on, the title joins the reminder's "nazvanie" and "kogda" strings with
            // a dash; missing keys become empty strings through optString.
            builder.contentTitle = NotificationBuilder.prepareText(hasNazvanie
                ? reminder.optString("nazvanie") + " \u2014 " + reminder.optString("kogda")
                : "Твоё напоминание");
            builder.contentText = NotificationBuilder.prepareText(
                "Это твой выбор, а не обязательство. Не получится \u2014 не страшно.");
            ExpandedTextStyle style = new ExpandedTextStyle();
            style.bigText = NotificationBuilder.prepareText(
                "Это твой выбор, а не обязательство. Не получится \u2014 не страшно.");
            builder.setStyle(style);
            builder.category = "reminder";
            builder.contentIntent = pending;
            // Auto-cancel removes the notification once the user taps it.
            builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // VISIBILITY_PUBLIC shows the title on the lock screen. VISIBILITY_PRIVATE falls back
            // to publicVersion.
            builder.visibility = hasNazvanie ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE;
            // The lock-screen copy is built first, so the main notification can reference it as
            // its public version.
            builder.publicVersion = publicVersion.build();

            NotificationPoster poster = new NotificationPoster(context);
            Notification notification = builder.build();
            BaseBundle extras = notification.extras;
            NotificationManager manager = poster.manager;
            // When the built notification's extras ask for the side channel, the notification is
            // handed to a shared SideChannelManager through its handler instead of being posted
            // directly.
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                SideChannelTask task = new SideChannelTask(context.getPackageName(), slugValue, notification);
                synchronized (NotificationPoster.LOCK) {
                    if (NotificationPoster.sideChannelManager == null) {
                        // The manager is created lazily under NotificationPoster.LOCK, so
                        // concurrent receivers create only one manager, and it holds the
                        // application context rather than the receiver's context.
                        NotificationPoster.sideChannelManager = new SideChannelManager(context.getApplicationContext());
                    }
                    NotificationPoster.sideChannelManager.handler.obtainMessage(0, task).sendToTarget();
                }
                // In the side-channel branch, any notification already posted locally with this
                // slug tag and id 1 is cancelled.
                manager.cancel(slugValue, 1);
            } else {
                // Tag and id together identify the notification, so a new firing of the same slug
                // replaces its earlier notification instead of adding a second one.
                manager.notify(slugValue, 1, notification);
            }
            return;
        }

        switch (action) {
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED: {
                JSONArray reminders = ReminderUtils.loadAll(context);
                // Entries that are not JSON objects are skipped; an empty array does nothing.
                for (int i = 0; i < reminders.length(); i++) {
                    JSONObject reminder = reminders.optJSONObject(i);
                    if (reminder != null) {
                        ReminderUtils.zadatBroadcast(context, reminder);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
