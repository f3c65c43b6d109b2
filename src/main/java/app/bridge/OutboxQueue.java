package app.bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.FileMover;

/**
 * Persistent queue of pending form submissions, kept in {@code ochered.json}; the counter numbers the
 * entry ids.
 */
public final class OutboxQueue {

    /** Allowed form field name. */
    public static final Pattern FIELD_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
    /** Allowed form action path. */
    public static final Pattern SAVE_PATH_PATTERN = Pattern.compile("/put/[a-z0-9\\-]{1,60}/save/");

    /** Folder holding the queue file. */
    public final File dir;
    /** {@code ochered.json}: {@code {"zapisi":[zapis…],"schyotchik":N}} — zapis = {@code {id,stranica,dejstvie,polya,vremya,neudach}}. */
    public final File file;

    /** Entry claimed for sending by {@code otpravlyayu}: its id, action and claim time. */
    public String inFlightId, inFlightAction;
    public long inFlightSince;
    public boolean inFlightDone;            // a claim with this set does not expire

    /**
     * Returns the cached object itself, not a copy, so changing it changes the queue in memory.
     */
    public synchronized JSONObject findEntry(String id) {
        JSONArray all = load();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e != null && e.optString("id").equals(id)) return e;
        }
        return null;
    }

    /** Writes the queue to {@code ochered.json.novyj} and renames it over the queue file. */
    public void save() throws IOException, JSONException {
        // save does not lock; the callers shown hold the queue's lock. The temp file is fsynced
        // before the rename, so the queue file is only replaced by a complete write.
        dir.mkdirs();
        File novyj = new File(dir, file.getName() + ".novyj");
        try (FileOutputStream out = new FileOutputStream(novyj)) {
            // Writes whatever load() returns; with entries null, that is a fresh read from the
            // file.
            out.write(new JSONObject().put("zapisi", load()).put("schyotchik", counter)
                    .toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!novyj.renameTo(file)) {
            FileMover.move(novyj.toPath(), file.toPath(),
                    new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});           // fallback when the rename fails
            novyj.delete();
        }
    }

    public JSONArray entries;
    public long counter;

    public OutboxQueue(File dir) {
        this.dir = dir;
        file = new File(dir, "ochered.json");
    }

    /** Key of an entry: page, action, field names and the value of an {@code action} field. */
    public static String describe(JSONObject zapis) {
        // Field values other than action are left out, so resubmitting the same form with new
        // values gives the same key and replaces the older entry. Example: page /a, action
        // /put/x/save/ and fields csrfmiddlewaretoken and action=send give "/a /put/x/save/
        // csrfmiddlewaretoken action=send".
        StringBuilder s = new StringBuilder(zapis.optString("stranica")).append(' ')
                .append(zapis.optString("dejstvie"));
        JSONArray pols = zapis.optJSONArray("polya");
        for (int i = 0; pols != null && i < pols.length(); i++) {
            JSONArray p = pols.optJSONArray(i);
            String name = p.optString(0);
            s.append(' ').append(name);
            if (name.equals("action")) s.append('=').append(p.optString(1));
        }
        return s.toString();
    }

    /** Removes the entry with the given id and saves the queue; if saving fails, the cached entries are
     * dropped so they are read from the file again. */
    public synchronized boolean remove(String id) {
        JSONArray all = load(), left = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e != null && e.optString("id").equals(id)) removed = true;
            else if (e != null) left.put(e);
        }
        if (!removed) return false;
        // The cache is replaced before saving because save writes whatever load() returns.
        entries = left;
        try {
            save();
            return true;
        } catch (IOException | JSONException ex) {
            entries = null;                 // do not leave stale entries in cache
            return false;
        }
    }

    /** The entries, read from the file on first use; an unreadable file gives an empty queue. */
    public JSONArray load() {
        try {
            // A missing zapisi gives an empty queue, and a missing schyotchik gives counter 0. A
            // read or parse failure leaves counter unchanged.
            if (entries == null) {
                JSONObject doc = new JSONObject(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                entries = doc.optJSONArray("zapisi");
                counter = doc.optLong("schyotchik");
            }
        } catch (IOException | JSONException | RuntimeException e) {
            entries = null;
        }
        if (entries == null) entries = new JSONArray();
        return entries;
    }

}
