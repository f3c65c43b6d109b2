package core;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.BridgeDispatcher;
import app.bridge.ReminderUtils;
import app.bridge.StatusReporter;
import callback.ResponseSink;
import ru.valrara.app.LauncherActivity;

/**
 * The reminder state the page sees, and the page's reminder commands ({@code napominaniya},
 * {@code napomnit}, {@code vyklyuchit}, {@code ubrat}, {@code nazvanie}).
 */
public final class BridgeState {

    public final LauncherActivity activity;

    public BridgeState(LauncherActivity activity) {
        this.activity = activity;
    }

    /** @return {@code {"napominaniya": stored reminders, "nazvanie": whether titles are shown}}. */
    public JSONObject toJson() throws JSONException {
        boolean nazvanie = activity.getSharedPreferences("napominaniya", Context.MODE_PRIVATE)
                .getBoolean("nazvanie", false);
        return new JSONObject().put("napominaniya", ReminderUtils.loadAll(activity))
                .put("nazvanie", nazvanie);
    }

    /** @return whether {@code cmd} is a reminder command; each one answers through {@code sink}
     * exactly once, an unknown command sends nothing. */
    public boolean handle(long id, String cmd, JSONObject msg, ResponseSink sink) {
        // A handled command that succeeds replies with the state (toJson) plus postavleno.
        try {
            switch (cmd) {
                case "napominaniya":
                    break;
                case "napomnit": {
                    JSONObject raw = msg.optJSONObject("napominanie");
                    JSONObject v = raw == null ? null : ReminderUtils.normalize(raw);
                    if (v == null) {
                        sink.send(BridgeDispatcher.errorResponse("неверное напоминание", id));
                        return true;
                    }
                    // A reminder with the same slug is replaced in place, otherwise v is appended.
                    JSONArray spisok = ReminderUtils.loadAll(activity);
                    int same = indexOf(spisok, v.optString("slug"));
                    spisok.put(same >= 0 ? same : spisok.length(), v);
                    ReminderUtils.saveAll(activity, spisok);
                    ReminderUtils.zadatBroadcast(activity, v);
                    ReminderUtils.createChannel(activity);
                    break;
                }
                case "vyklyuchit": {
                    String slug = msg.optString("slug", "");
                    if (!ReminderUtils.isValidSlug(slug)) {
                        sink.send(BridgeDispatcher.errorResponse("неверное напоминание", id));
                        return true;
                    }
                    // An unknown slug changes nothing; the reply still carries the state.
                    JSONArray spisok = ReminderUtils.loadAll(activity);
                    JSONObject v = ReminderUtils.findBySlug(spisok, slug);
                    if (v != null) {
                        v.put("vkl", false);
                        ReminderUtils.saveAll(activity, spisok);
                        ReminderUtils.zadatBroadcast(activity, v);  // switched off: cancels its alarm
                    }
                    break;
                }
                case "ubrat": {
                    String slug = msg.optString("slug", "");
                    if (!ReminderUtils.isValidSlug(slug)) {
                        sink.send(BridgeDispatcher.errorResponse("неверное напоминание", id));
                        return true;
                    }
                    JSONArray spisok = ReminderUtils.loadAll(activity);
                    int i = indexOf(spisok, slug);
                    if (i >= 0) {
                        spisok.remove(i);
                        ReminderUtils.saveAll(activity, spisok);
                    }
                    activity.getSystemService(AlarmManager.class)
                            .cancel(ReminderUtils.buildAlarmIntent(activity, slug));
                    break;
                }
                case "nazvanie":
                    // da true lets the notification show the reminder's title.
                    activity.getSharedPreferences("napominaniya", Context.MODE_PRIVATE).edit()
                            .putBoolean("nazvanie", msg.optBoolean("da", false)).apply();
                    break;
                default:
                    return false;
            }
        } catch (JSONException e) {
            sink.send(BridgeDispatcher.errorResponse("не вышло", id));
            return true;
        }
        new StatusReporter(sink, id, this).reportPosted(ReminderUtils.kanalPozvolyaet(activity));
        return true;
    }

    /** @return the index of the first reminder with the given slug, or -1. */
    private static int indexOf(JSONArray spisok, String slug) {
        for (int i = 0; i < spisok.length(); i++) {
            JSONObject item = spisok.optJSONObject(i);
            if (item != null && slug.equals(item.optString("slug"))) return i;
        }
        return -1;
    }
}
