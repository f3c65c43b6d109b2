/*
 * Turns JSON command messages from the web page into operations on the activity's upload queue and
 * answers each with an id-addressed JSON string. handleCommand picks the command by name. zapisat
 * validates and stores a form submission, ochered returns a copy of the queue, zabrat deletes an
 * entry by id, and otpravlyayu claims one entry for sending. Every step that reads and then
 * changes the queue holds the queue object's monitor, the same lock its synchronized methods use,
 * so commands from different threads do not interleave. A JSONException is rethrown unchecked
 * rather than answered.
 */
package app.bridge;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ResponseSink;
import common.ActivityHost;
import ru.valrara.app.LauncherActivity;

/**
 * Handles command messages from the web page ({@code ochered}, {@code zabrat}, {@code otpravlyayu},
 * {@code zapisat}) against the upload queue and answers each through the {@link ResponseSink}.
 */
public abstract class BridgeDispatcher {

    /** A response addressed by id with an error payload: {@code {"id":…,"oshibka":…}}. */
    public static String errorResponse(String message, long id) {
        try {
            return new JSONObject().put("id", id).put("oshibka", message).toString();
        } catch (JSONException e) {
            return "{}"; // unreachable: plain string put
        }
    }

    /** A response addressed by id with a success payload: {@code {"id":…,"otvet":…}}. */
    public static String okResponse(long id, JSONObject body) {
        try {
            return new JSONObject().put("id", id).put("otvet", body).toString();
        } catch (JSONException e) {
            // A put of a long and an object is not expected to fail; if it does, the checked
            // exception escapes unchanged instead of being wrapped.
            throw sneakyThrow(e);
        }
    }

    /** @return whether {@code cmd} is one of the commands handled here. */
    public static boolean handleCommand(long id, String cmd, JSONObject msg, ActivityHost host, ResponseSink callback) {
        try {
            switch (cmd) {
                case "zapisat": {
                    // Missing keys default to an empty string or a null array, so an incomplete
                    // message fails validation and gets the error reply.
                    JSONObject entry = BridgeDispatcher.entryFromMessage(msg.optString("stranica", ""),
                            msg.optString("dejstvie", ""), msg.optJSONArray("polya"));
                    if (entry == null) {
                        String response = errorResponse("неверная запись", id);
                        callback.send(response);
                        return true;
                    }
                    // The host's activity must be a LauncherActivity; the queue lives on it.
                    OutboxQueue queue = ((LauncherActivity) host.activity).uploadQueue;
                    long now = System.currentTimeMillis();
                    String enqueueId = null;
                    // Load, dedupe, insert and save run as one step under the queue's lock.
                    synchronized (queue) {
                        JSONArray all = queue.load();
                        String key = OutboxQueue.describe(entry);
                        int same = -1; // the last entry with the same key is replaced in place
                        for (int i = 0; i < all.length(); i++) {
                            JSONObject other = all.optJSONObject(i);
                            if (other != null && key.equals(OutboxQueue.describe(other))) {
                                same = i;
                            }
                        }
                        // At most 10 entries are kept. A replacement is always allowed, but a new
                        // key is accepted only while fewer than 10 are stored; with 10 unrelated
                        // entries enqueueId stays null and the no-space error is sent.
                        if (same >= 0 || all.length() < 10) {
                            try {
                                // Example: counter 7 becomes 8 and the entry gets id z8.
                                enqueueId = "z" + (queue.counter += 1L);
                                // The stored object is a parsed copy of the checked entry, stamped
                                // with its id, the current time and a failure count of zero.
                                JSONObject stored = new JSONObject(entry.toString()).put("id", enqueueId)
                                        .put("vremya", now).put("neudach", 0);
                                if (same >= 0) {
                                    all.put(same, stored);
                                } else {
                                    all.put(stored);
                                }
                                queue.save();
                            } catch (IOException | JSONException e) {
                                // A failed save drops the cached entries, so the next load rereads
                                // the file, counter included, and the unsaved change is forgotten.
                                queue.entries = null;
                                enqueueId = null;
                            }
                        }
                    }
                    // A full queue and a failed save both end here with the same error reply.
                    String response = enqueueId == null ? errorResponse("в телефоне нет места", id)
                            : BridgeDispatcher.okResponse(id, new JSONObject().put("zapisano", true).put("id", enqueueId));
                    callback.send(response);
                    return true;
                }
                case "ochered": {
                    JSONObject body = new JSONObject();
                    OutboxQueue queue = ((LauncherActivity) host.activity).uploadQueue;
                    JSONArray entries;
                    synchronized (queue) {
                        try {
                            entries = new JSONArray(queue.load().toString()); // a copy taken under the queue's lock
                        } catch (JSONException e) {
                            entries = new JSONArray();
                        }
                    }
                    // Reply shape: {"id":…,"otvet":{"zapisi":[…]}}.
                    String response = BridgeDispatcher.okResponse(id, body.put("zapisi", entries));
                    callback.send(response);
                    return true;
                }
                case "zabrat": {
                    String entryId = msg.optString("id", "");
                    // Ids are checked before the queue is touched: z12 passes, 12 or z-1 do not.
                    if (!ID_PATTERN.matcher(entryId).matches()) {
                        String response = errorResponse("неверная запись", id);
                        callback.send(response);
                        return true;
                    }
                    // false covers both an unknown id and a save that failed.
                    boolean removed = ((LauncherActivity) host.activity).uploadQueue.remove(entryId);
                    JSONObject body = new JSONObject().put("da", removed);
                    String response = BridgeDispatcher.okResponse(id, body);
                    callback.send(response);
                    return true;
                }
                case "otpravlyayu": {
                    String entryId = msg.optString("id", "");
                    if (!ID_PATTERN.matcher(entryId).matches()) {
                        String response = errorResponse("неверная запись", id);
                        callback.send(response);
                        return true;
                    }
                    OutboxQueue queue = ((LauncherActivity) host.activity).uploadQueue;
                    long now = System.currentTimeMillis();
                    boolean started;
                    synchronized (queue) {
                        // an unfinished claim older than a minute is dropped
                        if (queue.inFlightId != null && !queue.inFlightDone && now - queue.inFlightSince > 60000L) {
                            queue.inFlightId = null;
                        }
                        // Only one entry can be claimed at a time; a live claim refuses every
                        // other request.
                        if (queue.inFlightId != null) {
                            started = false;
                        } else {
                            JSONObject entry = queue.findEntry(entryId);
                            // An entry with two or more recorded failures is not claimed again.
                            if (entry != null && entry.optInt("neudach") < 2) {
                                queue.inFlightId = entryId;
                                queue.inFlightAction = entry.optString("dejstvie");
                                queue.inFlightSince = now;
                                queue.inFlightDone = false;
                                started = true;
                            } else {
                                started = false;
                            }
                        }
                    }
                    JSONObject body = new JSONObject().put("da", started);
                    String response = BridgeDispatcher.okResponse(id, body);
                    callback.send(response);
                    return true;
                }
            }
            // An unknown command sends nothing and returns false, so the caller can route the
            // message elsewhere.
            return false;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** The checked queue entry of a {@code zapisat} message, or {@code null} if any part is not allowed. */
    private static JSONObject entryFromMessage(String page, String action, JSONArray fields) {
        // the page must come back unchanged as the path of a URL on the site
        if (!page.equals(UrlUtils.pathOf("https://portal.example" + page))
                || !OutboxQueue.SAVE_PATH_PATTERN.matcher(action).matches()
                || fields == null || fields.length() == 0 || fields.length() > 40) {
            // Besides the page check, the action must be a save path and there must be between 1
            // and 40 fields.
            return null;
        }
        // Only validated name/value pairs are copied, so nothing else from the message reaches the
        // queue.
        JSONArray checked = new JSONArray();
        boolean hasToken = false;
        int total = 0;
        for (int i = 0; i < fields.length(); i++) {
            JSONArray field = fields.optJSONArray(i);
            // Each field must be a two-element array of strings, [name, value].
            if (field == null || field.length() != 2 || !(field.opt(0) instanceof String)
                    || !(field.opt(1) instanceof String)) {
                return null;
            }
            String name = field.optString(0);
            String value = field.optString(1);
            if (!OutboxQueue.FIELD_NAME_PATTERN.matcher(name).matches() || value.length() > 20000) {
                return null;
            }
            // Values may total at most 60000 characters: three values of 20000 pass, and any
            // further non-empty value is refused.
            total += value.length();
            if (total > 60000) {
                return null;
            }
            if (name.equals("csrfmiddlewaretoken")) {
                hasToken = true;
            }
            checked.put(new JSONArray().put(name).put(value));
        }
        // A submission without a csrfmiddlewaretoken field is refused.
        if (!hasToken) {
            return null;
        }
        try {
            return new JSONObject().put("stranica", page).put("dejstvie", action).put("polya", checked);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Rethrows {@code thrown} unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so a checked exception passes through unwrapped;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /** A bridge command name: a plain lowercase word. */
    public static final Pattern MESSAGE_PATTERN = Pattern.compile("[a-z]{1,32}");

    /** An upload-queue entry id: {@code z} followed by the counter. */
    public static final Pattern ID_PATTERN = Pattern.compile("z[0-9]{1,12}");

}
