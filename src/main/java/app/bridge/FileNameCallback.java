package app.bridge;

import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import dispatch.DispatchTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Gets the page's answer for a download and starts saving it: for a data: URL the name from the
 * page, for a blob: URL {"d": base64 length, "i": name} after the page has read the blob.
 */
public final class FileNameCallback implements ValueCallback<String> {
    public final WebDownloader owner;
    public final String mimeType;
    public final String url;
    /** Position of the comma in a data: URL; negative for a blob: URL. */
    public final int commaIndex;
    public final boolean isBase64;

    public FileNameCallback(WebDownloader owner, String mimeType, String url, int commaIndex,
                            boolean isBase64) {
        this.owner = owner;
        this.mimeType = mimeType;
        this.url = url;
        this.commaIndex = commaIndex;
        this.isBase64 = isBase64;
    }

    @Override
    public void onReceiveValue(String result) {
        Object answer = WebDownloader.parseJson(result);
        String pageName;
        long length;
        if (commaIndex >= 5) {
            pageName = answer instanceof String ? (String) answer : "";
            length = 0;
        } else {
            // The page could not read the blob.
            if (!(answer instanceof JSONObject) || !((JSONObject) answer).has("d")) {
                owner.showSaveFailed();
                return;
            }
            pageName = ((JSONObject) answer).optString("i");
            length = ((JSONObject) answer).optLong("d");
        }
        // Path separators and control characters become "_". Without a name: "fajl" plus the
        // type's extension, e.g. "fajl.pdf".
        String name = pageName.replaceAll("[/\\\\\\p{Cntrl}]", "_").trim();
        if (name.isEmpty()) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            name = extension == null ? "fajl" : "fajl." + extension;
        }
        String fileName = name;
        owner.executor.execute(() -> save(fileName, length));
    }

    /** Runs on the executor: opens the target, then writes a data: URL or starts the chunks. */
    public void save(String name, long length) {
        DownloadTarget target;
        try {
            target = new DownloadTarget(owner, name, mimeType);
        } catch (IOException | RuntimeException e) {
            // The page's copy of a blob is no longer needed.
            if (commaIndex < 0) owner.handler.post(() -> owner.clearJsEntry(url));
            owner.showSaveFailed();
            return;
        }
        if (commaIndex < 0) {
            owner.handler.post(() -> owner.requestChunk(url, 0, length, target));
            return;
        }
        try {
            String payload = url.substring(commaIndex + 1);
            // Uri.decode percent-decodes as UTF-8 and leaves "+" as is.
            byte[] bytes = isBase64
                ? Base64.decode(payload, Base64.DEFAULT)
                : Uri.decode(payload).getBytes(StandardCharsets.UTF_8);
            target.stream.write(bytes);
        } catch (IOException | RuntimeException e) {
            target.failed = true;
        }
        // Closes, then publishes or deletes, and reports the result.
        new DispatchTask(owner, 7, target).run();
    }
}
