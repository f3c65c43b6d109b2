package app.bridge;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.FileMover;
import app.notification.NotificationPoster;
import notifications.NotificationChecks;
import ru.valrara.app.Budilnik;

/**
 * Checks reminders, stores them in the napominaniya preferences and schedules one alarm per slug.
 */
public abstract class ReminderUtils {

    /** @return the checked reminder, switched on, or {@code null} if a field is invalid. */
    public static JSONObject normalize(JSONObject v) {
        // The title is trimmed before its length and control-character checks; the other fields
        // must match exactly. Any vkl in the input is ignored because the result is always
        // switched on, and unlisted fields are dropped.
        JSONObject result = null;
        String slug = v.optString("slug", "");
        String nazvanie = v.optString("nazvanie", "").trim();
        String kogda = v.optString("kogda", "");
        String vremya = v.optString("vremya", "");
        String dni = v.optString("dni", "");
        if (slug.length() <= 64 && SLUG_PATTERN.matcher(slug).matches()
                && !nazvanie.isEmpty() && nazvanie.length() <= 80
                && !hasControlChars(nazvanie)
                && MOMENTS.contains(kogda) && TIME_PATTERN.matcher(vremya).matches()
                && REPEAT_MODES.contains(dni)) {
            try {
                result = new JSONObject()
                        .put("slug", slug).put("nazvanie", nazvanie)
                        .put("kogda", kogda).put("vremya", vremya)
                        .put("dni", dni).put("vkl", true);
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /** @return {@code true} when the text has a control character or a line/paragraph separator
     * (U+2028/U+2029). */
    private static boolean hasControlChars (String v) {
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') return true;
        }
        return false;
    }

    /** @param now   current time
     * @param zone  timezone
     * @return time of the next fire, or -1 if the reminder is switched off or invalid. */
    public static long nextFireTime(JSONObject v, long now, TimeZone zone) {
        // Starts at today's HH:mm in the zone and steps one day at a time until it reaches a
        // moment after now on an allowed day. Only budni restricts the days. Example: at Friday
        // 22:00, a 07:30 budni reminder finds Friday past, skips Saturday and Sunday, and gives
        // Monday 07:30 on the fourth pass.
        long result = -1L;
        if (v.optBoolean("vkl", false)) {
            String vremya = v.optString("vremya", "");
            if (TIME_PATTERN.matcher(vremya).matches()) {
                Calendar calendar = Calendar.getInstance(zone);
                calendar.setTimeInMillis(now);
                // TIME_PATTERN fixes the HH:mm layout, so chars 0–1 are the hour and 3–4 the
                // minute; 07:30 gives 7 and 30.
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(vremya.substring(0, 2)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(vremya.substring(3, 5)));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                boolean trebovatBudni = "budni".equals(v.optString("dni"));
                for (int d = 0; d < 9 && result < 0; d++) {
                    int nedelya = calendar.get(Calendar.DAY_OF_WEEK);
                    boolean podhodit = !trebovatBudni
                            || (nedelya != Calendar.SATURDAY && nedelya != Calendar.SUNDAY);
                    if (podhodit && calendar.getTimeInMillis() > now) {
                        result = calendar.getTimeInMillis();
                    } else {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            }
        }
        return result;
    }

    /** @return whether reminder notifications can be shown: the permission is granted, notifications
     * are enabled and the channel is not blocked. */
    public static boolean kanalPozvolyaet(Context context) {
        // On API 33+ a missing POST_NOTIFICATIONS grant blocks; below 33 there is no runtime grant
        // to check.
        boolean blocked = Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
        // With the grant in place, notifications must still be enabled for the app. On API 26+ the
        // channel must also not be IMPORTANCE_NONE, and a missing channel does not block.
        if (!blocked && NotificationChecks.areEnabled(new NotificationPoster(context).manager)) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = FileMover.findChannel(context.getSystemService(NotificationManager.class));
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    blocked = true;
                }
            }
        } else {
            blocked = true;
        }
        return !blocked;
    }

    /** @return the reminder with the given slug, or {@code null}. */
    public static JSONObject findBySlug(JSONArray spisok, String slug) {
        // The first match wins; items that are not objects are skipped.
        JSONObject result = null;
        for (int i = 0; result == null && i < spisok.length(); i++) {
            JSONObject item = spisok.optJSONObject(i);
            if (item != null && slug.equals(item.optString("slug"))) result = item;
        }
        return result;
    }

    /** Saves the reminder list. */
    public static synchronized void saveAll(Context context, JSONArray spisok) {
        // saveAll and loadAll are static synchronized and share the class lock. apply() updates
        // the in-memory preferences at once and writes to disk later.
        SharedPreferences prefs = context.getSharedPreferences("napominaniya", Context.MODE_PRIVATE);
        prefs.edit().putString("spisok", spisok.toString()).apply();
    }

    /** Reads the saved reminder list (or an empty one). */
    public static synchronized JSONArray loadAll(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("napominaniya", Context.MODE_PRIVATE);
            // A stored value that is not a JSON array yields an empty list, not an error.
            return new JSONArray(prefs.getString("spisok", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static final List MOMENTS = Arrays.asList("утром", "по дороге домой", "перед сном");
    public static final List REPEAT_MODES = Arrays.asList("kazhdyj", "budni", "raz");

    /** Slug: groups of [a-z0-9] joined by single hyphens. */
    public static final Pattern SLUG_PATTERN = Pattern.compile("[a-z0-9]+(?:-[a-z0-9]+)*");

    /** @return whether the slug is present, at most 64 characters long and well-formed. */
    public static boolean isValidSlug(String slug) {
        // This is the same slug rule normalize applies, plus a null check.
        return slug != null && slug.length() <= 64 && SLUG_PATTERN.matcher(slug).matches();
    }

    /** Schedules (or cancels) the next fire of a reminder; a non-valid slug is ignored. */
    public static void zadatBroadcast(Context context, JSONObject v) {
        String slug = v.optString("slug");
        // An invalid slug neither schedules nor cancels anything.
        AlarmManager budilnik = isValidSlug(slug)
                ? context.getSystemService(AlarmManager.class) : null;
        if (budilnik != null) {
            PendingIntent operaciya = buildAlarmIntent(context, slug);
            long kogda = nextFireTime(v, System.currentTimeMillis(), TimeZone.getDefault());
            // A switched-off or unschedulable reminder cancels any alarm already set for this
            // slug.
            if (kogda < 0) {
                budilnik.cancel(operaciya);
            } else {
                // setAndAllowWhileIdle lets the alarm fire during Doze; the system may deliver it
                // later than kogda.
                budilnik.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, kogda, operaciya);
            }
        }
    }

    /** Broadcast to {@link Budilnik} for the reminder; the request code is the slug's hash, so the same
     * reminder always gets the same PendingIntent. */
    public static PendingIntent buildAlarmIntent(Context context, String slug) {
        // Two slugs with equal hashCode still get separate PendingIntents, because the data URI
        // differs and is part of the match.
        Intent intent = new Intent(context, Budilnik.class)
                .setAction("ru.valrara.app.NAPOMNIT")
                .setData(Uri.parse("napominanie:" + slug));
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        return PendingIntent.getBroadcast(context, slug.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Creates the reminder notification channel. */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;  // channels exist from API 26
        NotificationChannel kanal = FileMover.newChannel();
        FileMover.configureChannel(kanal);
        FileMover.finishChannel(kanal);
        context.getSystemService(NotificationManager.class).createNotificationChannel(kanal);
    }

    /** Reminder time, HH:mm. */
    public static final Pattern TIME_PATTERN = Pattern.compile("([01]\\d|2[0-3]):[0-5]\\d");

}
