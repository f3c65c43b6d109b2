/*
 * Builds content Uris for files under configured roots; the provider itself serves no data.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for AndroidX's FileProvider: makes the content Uri of a file under one of the roots
 * that the provider's FILE_PROVIDER_PATHS meta-data names (cache-path, files-path, external-path).
 */
public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager()
            .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        try (XmlResourceParser paths = info.loadXmlMetaData(context.getPackageManager(),
                "android.support.FILE_PROVIDER_PATHS")) {
            String target = file.getCanonicalPath();
            for (int event = paths.next(); event != XmlPullParser.END_DOCUMENT; event = paths.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                // Only these three root types are read; AndroidX also maps root-path and the
                // external files, cache and media paths.
                File base = "cache-path".equals(paths.getName()) ? context.getCacheDir()
                    : "files-path".equals(paths.getName()) ? context.getFilesDir()
                    : "external-path".equals(paths.getName()) ? Environment.getExternalStorageDirectory() : null;
                if (base == null) continue;
                String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
                // The first matching root wins, whereas AndroidX picks the most specific one.
                if (target.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(paths.getAttributeValue(null, "name"))
                        .appendEncodedPath(Uri.encode(target.substring(root.length() + 1), "/"))
                        .build();
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
