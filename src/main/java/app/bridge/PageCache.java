package app.bridge;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valrara.app.LauncherActivity;
import util.ResourceData;

/**
 * Offline copies of site pages in one folder: {@code index.json} is
 * {@code {"stranicy":[{put,nazvanie,f,vremya}…],"resursy":{url:{f,tip}}}}, beside it the page and
 * resource files. The object is the lock for its fields and files.
 */
public final class PageCache {
    public final File directory;
    /** The index as read or last written; null means read it from the file again. */
    public JSONObject index;
    /** Bumped when every copy is wiped, so a save begun before the wipe writes nothing. */
    public long generation;

    public PageCache(File directory) {
        this.directory = directory;
    }

    /** The index; a missing or unreadable file gives an empty one. */
    public synchronized JSONObject readIndex() {
        if (index == null) {
            try {
                index = new JSONObject(new String(Files.readAllBytes(new File(directory, "index.json").toPath()),
                    StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                index = new JSONObject();
            }
        }
        if (index.optJSONArray("stranicy") == null) put(index, "stranicy", new JSONArray());
        if (index.optJSONObject("resursy") == null) put(index, "resursy", new JSONObject());
        return index;
    }

    /** The index entry of the page at {@code path}, or null. */
    public synchronized JSONObject entry(String path) {
        JSONArray pages = readIndex().optJSONArray("stranicy");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page != null && path.equals(page.optString("put"))) return page;
        }
        return null;
    }

    /** Whether a copy of the site page at {@code url} is saved. */
    public synchronized boolean hasPage(String url) {
        String path = pagePath(url);
        JSONObject page = path == null ? null : entry(path);
        return page != null && new File(directory, page.optString("f")).isFile();
    }

    /** The path of an https URL on the site, or null for any other URL. */
    public static String pagePath(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !"https".equals(uri.getScheme())
            || !LauncherActivity.isTrustedHost(LauncherActivity.normalizeHost(uri.getHost()))) return null;
        String path = uri.getPath();
        return path == null || path.isEmpty() ? "/" : path;
    }

    /**
     * The saved HTML as it is served offline: a meta tag {@code bez-seti-kopiya} after the head tag
     * tells the page's scripts that it came from the phone.
     */
    public static String prepareOfflineHtml(String html) {
        String mark = "<meta name=\"bez-seti-kopiya\" content=\"da\">";
        int head = html.toLowerCase().indexOf("<head");
        int end = head < 0 ? -1 : html.indexOf('>', head);
        return end < 0 ? mark + html : html.substring(0, end + 1) + mark + html.substring(end + 1);
    }

    /** A saved resource of the site, or null. */
    public synchronized ResourceData getResource(String url) {
        JSONObject saved = readIndex().optJSONObject("resursy").optJSONObject(url);
        if (saved == null) return null;
        try {
            return new ResourceData(saved.optString("tip"),
                Files.readAllBytes(new File(directory, saved.optString("f")).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the page at {@code url} under {@code title} with its resources ([url, type, text]
     * each), replacing an older copy; nothing is written when the copies were wiped since
     * {@code startedAt} was read from {@link #generation}.
     */
    public synchronized void save(String url, String title, String html, JSONArray resources, long startedAt) {
        String path = pagePath(url);
        if (path == null || startedAt != generation) return;
        try {
            JSONObject index = readIndex();
            String file = "s" + Integer.toHexString(path.hashCode()) + ".html";
            write(file, html);
            for (int i = 0; resources != null && i < resources.length(); i++) {
                JSONArray resource = resources.optJSONArray(i);
                String resourceUrl = resource == null ? null : resource.optString(0, null);
                if (pagePath(resourceUrl) == null) continue;
                String resourceFile = "r" + Integer.toHexString(resourceUrl.hashCode());
                write(resourceFile, resource.optString(2));
                index.getJSONObject("resursy").put(resourceUrl,
                    new JSONObject().put("f", resourceFile).put("tip", resource.optString(1)));
            }
            JSONObject page = entry(path);
            if (page == null) {
                page = new JSONObject().put("put", path);
                index.getJSONArray("stranicy").put(page);
            }
            page.put("nazvanie", title).put("f", file).put("vremya", System.currentTimeMillis());
            write("index.json", index.toString());
        } catch (IOException | JSONException e) {
            // The index is read from the file again, so nothing half-written is listed.
            index = null;
        }
    }

    private void write(String name, String text) throws IOException {
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(directory, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
