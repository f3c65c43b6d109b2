package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One file being saved to «Загрузки»: a pending MediaStore entry from API 29, a file in the public
 * Downloads folder before that.
 */
public final class DownloadTarget {
    public final WebDownloader owner;
    public final OutputStream stream;
    /** The file below API 29, otherwise null. */
    public final File file;
    /** The MediaStore entry from API 29; below it set once the file is published. */
    public Uri uri;
    public final String mimeType;
    /** The name shown to the user. */
    public final String name;
    public volatile boolean failed;

    public DownloadTarget(WebDownloader owner, String name, String mimeType) throws IOException {
        this.owner = owner;
        this.mimeType = mimeType;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // Pending until DispatchTask kind 7 publishes it.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = owner.activity.getContentResolver();
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("MediaStore insert failed");
            OutputStream out;
            try {
                out = resolver.openOutputStream(uri);
                if (out == null) throw new FileNotFoundException(uri.toString());
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            stream = out;
            file = null;
            this.name = name;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            // A taken name gets a number: "a.pdf", then "a (1).pdf", "a (2).pdf".
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            File candidate = new File(dir, name);
            for (int i = 1; !candidate.createNewFile(); i++) {
                candidate = new File(dir, base + " (" + i + ")" + extension);
            }
            file = candidate;
            stream = new FileOutputStream(candidate);
            this.name = candidate.getName();
        }
    }

    /** Removes the partial entry or file. */
    public void delete() {
        if (file != null) file.delete();
        else owner.activity.getContentResolver().delete(uri, null, null);
    }
}
