/*
 * Tests reminders end to end. The page posts JSON commands through Pages.post with id 1, and each
 * reply carries either otvet or oshibka. Reminders are stored as one JSON array under spisok in
 * the napominaniya preferences, and each enabled one has a single RTC_WAKEUP alarm at its next
 * local time. Budilnik receives a firing, from a scheduled alarm or a direct broadcast, posts the
 * notification and arms the following time; system broadcasts re-arm every enabled reminder. setUp
 * fixes the clock at a Friday 20:00, so every expected trigger is a fixed moment.
 */
package ru.valrara.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders: the page sets them, Budilnik fires them and re-arms them after system events. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.bridge") // its System.currentTimeMillis follows SystemClock
public class ReminderTest {
    /**
     * Every refused command gets this same reply, which echoes the request's id.
     */
    private static final String REFUSED = "{\"id\":1,\"oshibka\":\"неверное напоминание\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private LauncherActivity activity;

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(at(3, 20, 0)); // Friday 3 January 2025, 20:00
        // Granted for every test; blockedNotificationsPostNothingButRearm revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Pages.start(null);
    }

    /** Local time on {@code day} January 2025. */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so at() matches alarm times to the minute; the
        // Calendar uses the default zone, the local time the alarms follow.
        c.clear();
        c.set(2025, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static String rem(String slug, String name, String kogda, String vremya, String dni) throws Exception {
        return new JSONObject().put("slug", slug).put("nazvanie", name).put("kogda", kogda)
            .put("vremya", vremya).put("dni", dni).toString();
    }

    /**
     * dannye is spliced in unquoted, so raw JSON such as null or {} can be sent.
     */
    private List<String> send(String komanda, String dannye) {
        return Pages.post(activity, "https://fieldnote.example",
            "{\"id\":1,\"komanda\":\"" + komanda + "\",\"dannye\":" + dannye + "}");
    }

    private List<String> set(String reminder) {
        return send("napomnit", "{\"napominanie\":" + reminder + "}");
    }

    private String stored() {
        return app.getSharedPreferences("napominaniya", 0).getString("spisok", null);
    }

    private List<Long> triggers() {
        List<Long> t = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            t.add(a.getTriggerAtMs());
        }
        // Sorted so the order of setting doesn't matter; there is one entry per alarm, so a
        // leftover alarm would show as a duplicate.
        t.sort(null);
        return t;
    }

    private void fire(String slug) {
        // The same broadcast an alarm sends, explicit to Budilnik with the slug in a napominanie:
        // Uri; Pages.idle(0) follows so the receiver has run before the checks.
        app.sendBroadcast(new Intent("ru.valrara.app.NAPOMNIT", Uri.parse("napominanie:" + slug), app, Budilnik.class));
        Pages.idle(0);
    }

    @Test
    public void pageSetsReminderAndItsNextAlarm() throws Exception {
        List<String> reply = set(rem("les", " Лес ", "утром", "07:30", "budni"));
        // The reply is the whole stored list, with the name trimmed and vkl added as true.
        JSONObject otvet = new JSONObject(reply.get(0)).getJSONObject("otvet");
        assertEquals(1, reply.size());
        assertEquals("[{\"slug\":\"les\",\"nazvanie\":\"Лес\",\"kogda\":\"утром\",\"vremya\":\"07:30\",\"dni\":\"budni\",\"vkl\":true}]",
            otvet.getJSONArray("napominaniya").toString());
        assertFalse(otvet.getBoolean("nazvanie"));
        assertTrue(otvet.getBoolean("postavleno"));
        assertEquals(otvet.getJSONArray("napominaniya").toString(), stored());
        // budni skips Saturday and Sunday, so the first weekday 07:30 after setUp's time falls on
        // Monday.
        assertEquals(List.of(at(6, 7, 30)), triggers()); // Friday evening -> Monday

        set(rem("more", "Море", "перед сном", "21:00", "kazhdyj"));
        set(rem("gory", "Горы", "по дороге домой", "19:00", "raz"));
        // kazhdyj 21:00 is still ahead tonight; raz 19:00 has already passed, so even a once-only
        // reminder moves to tomorrow evening.
        assertEquals(List.of(at(3, 21, 0), at(4, 19, 0), at(6, 7, 30)), triggers());

        set(rem("les", "Лес", "утром", "07:30", "kazhdyj")); // same slug: replaced, re-armed
        // Replacing les changes budni to kazhdyj: its Monday alarm goes, and the next 07:30 is
        // tomorrow.
        assertEquals(List.of(at(3, 21, 0), at(4, 7, 30), at(4, 19, 0)), triggers());
        assertEquals(3, new JSONObject(send("napominaniya", "{}").get(0))
            .getJSONObject("otvet").getJSONArray("napominaniya").length());
    }

    @Test
    public void invalidReminderIsRefusedAndStoresNothing() throws Exception {
        // Rejected in turn: an uppercase slug, a doubled hyphen, a 65-character slug, a blank
        // name, an 81-character name, a line break in the name, an unknown kogda, hour 24, an
        // unpadded hour, an unknown dni, and null.
        String[] bad = {
            rem("Les", "Лес", "утром", "07:30", "kazhdyj"), rem("a--b", "Лес", "утром", "07:30", "kazhdyj"),
            rem("a".repeat(65), "Лес", "утром", "07:30", "kazhdyj"), rem("les", "  ", "утром", "07:30", "kazhdyj"),
            rem("les", "л".repeat(81), "утром", "07:30", "kazhdyj"), rem("les", "Л\nес", "утром", "07:30", "kazhdyj"),
            rem("les", "Лес", "днём", "07:30", "kazhdyj"), rem("les", "Лес", "утром", "24:00", "kazhdyj"),
            rem("les", "Лес", "утром", "7:30", "kazhdyj"), rem("les", "Лес", "утром", "07:30", "vyhodnye"), "null"};
        for (String r : bad) assertEquals(r, List.of(REFUSED), set(r));
        assertEquals(List.of(REFUSED), send("vyklyuchit", "{\"slug\":\"Les\"}"));
        assertEquals(List.of(REFUSED), send("ubrat", "{}"));
        // Nothing was written: the preference key is still absent and no alarm exists.
        assertNull(stored());
        assertTrue(triggers().isEmpty());
    }

    @Test
    public void offAndRemoveCancelAlarmsNazvanieSetsFlag() throws Exception {
        set(rem("les", "Лес", "утром", "07:30", "kazhdyj"));
        set(rem("more", "Море", "утром", "08:00", "kazhdyj"));
        send("vyklyuchit", "{\"slug\":\"les\"}");
        // Switching les off cancels its alarm but keeps it stored with vkl false.
        assertEquals(List.of(at(4, 8, 0)), triggers());
        assertTrue(stored().contains("\"slug\":\"les\",\"nazvanie\":\"Лес\",\"kogda\":\"утром\",\"vremya\":\"07:30\",\"dni\":\"kazhdyj\",\"vkl\":false"));
        send("ubrat", "{\"slug\":\"more\"}");
        assertTrue(triggers().isEmpty());
        assertFalse(stored().contains("more"));
        // The flag is echoed in the reply and kept in the same preferences file.
        JSONObject otvet = new JSONObject(send("nazvanie", "{\"da\":true}").get(0)).getJSONObject("otvet");
        assertTrue(otvet.getBoolean("nazvanie"));
        assertTrue(app.getSharedPreferences("napominaniya", 0).getBoolean("nazvanie", false));
    }

    @Test
    public void firedAlarmPostsNotificationAndArmsTheNext() throws Exception {
        set(rem("les", "Лес", "утром", "07:30", "raz"));
        // The clock is moved to the trigger first, so the next time is counted from the firing
        // moment.
        SystemClock.setCurrentTimeMillis(at(4, 7, 30));
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        Pages.idle(0);
        // Tagged with the slug and id 1, so each reminder has its own notification slot.
        Notification n = shadowOf(nm).getNotification("les", 1);
        assertEquals("napominaniya", n.getChannelId());
        assertEquals("Твоё напоминание", n.extras.getString(Notification.EXTRA_TITLE));
        // Without nazvanie, both the private and the public version show only a generic title, so
        // the name stays hidden.
        assertEquals("Твоё напоминание", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // A tap opens LauncherActivity with a VIEW link whose path holds the slug.
        assertEquals("https://fieldnote.example/put/les/#do", open.getDataString());
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(stored().contains("\"vkl\":false")); // once: switched off, no next alarm
        assertTrue(triggers().isEmpty());

        send("nazvanie", "{\"da\":true}");
        set(rem("more", "Море", "перед сном", "21:00", "kazhdyj"));
        SystemClock.setCurrentTimeMillis(at(4, 21, 0));
        fire("more");
        // With nazvanie on, the title is the name and kogda joined by a spaced dash.
        assertEquals("Море — перед сном",
            shadowOf(nm).getNotification("more", 1).extras.getString(Notification.EXTRA_TITLE));
        // kazhdyj re-arms one day later at the same time.
        assertEquals(List.of(at(5, 21, 0)), triggers());
    }

    @Test
    public void unknownOffOrBadReminderPostsNothing() throws Exception {
        set(rem("les", "Лес", "утром", "07:30", "kazhdyj"));
        send("vyklyuchit", "{\"slug\":\"les\"}");
        fire("les");
        fire("nope");
        fire("Bad%20Slug");
        // Off, unknown and malformed slugs post nothing and arm nothing.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(triggers().isEmpty());
    }

    @Test
    public void blockedNotificationsPostNothingButRearm() throws Exception {
        set(rem("les", "Лес", "утром", "07:30", "kazhdyj"));
        shadowOf(nm).setNotificationsEnabled(false);
        SystemClock.setCurrentTimeMillis(at(4, 7, 30));
        fire("les");
        // Notifications blocked for the whole app still move the alarm to the next day.
        assertEquals(List.of(at(5, 7, 30)), triggers());

        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SystemClock.setCurrentTimeMillis(at(5, 7, 30));
        fire("les");
        assertEquals(List.of(at(6, 7, 30)), triggers());
        // A denied permission re-arms as well, and neither case posts anything.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void systemEventsRearmEveryStoredReminder() throws Exception {
        set(rem("les", "Лес", "утром", "07:30", "budni"));
        set(rem("more", "Море", "утром", "21:00", "kazhdyj"));
        set(rem("gory", "Горы", "утром", "09:00", "kazhdyj"));
        send("vyklyuchit", "{\"slug\":\"gory\"}");
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // All alarms are cancelled first, so any that remain come only from the broadcast.
            for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
            app.sendBroadcast(new Intent(action));
            Pages.idle(0);
            // more's 21:00 is still tonight and les's budni waits for Monday; gory is switched off
            // and gets no alarm.
            assertEquals(action, List.of(at(3, 21, 0), at(6, 7, 30)), triggers());
        }
    }
}
