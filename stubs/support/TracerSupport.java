package support;

import android.content.Context;

import info.BuildInfo;
import sets.TagSetBuilder;
import tracer.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the crash reporter library's report helpers, also the base of its drop-store states. */
public abstract class TracerSupport {
    /** Returns tags as they are; the stand-in does not lock them. */
    public static TagSetBuilder freeze(TagSetBuilder tags) {
        return tags;
    }

    /** The report's description: app package, report time, session and tags when given. */
    public static JSONObject createUploadBean(Context context, SystemInfo systemInfo, BuildInfo buildInfo, Date date,
            String sessionId, TagSetBuilder tags) throws JSONException {
        JSONObject bean = new JSONObject();
        bean.put("packageName", context.getPackageName());
        bean.put("time", date.getTime());
        bean.put("sessionId", sessionId);
        bean.put("tags", tags == null ? null : new JSONArray(tags));
        return bean;
    }

    /** Appends throwable as printStackTrace prints it. */
    public static void appendStackTrace(Throwable throwable, StringBuilder out, int depth, String caption,
            StackTraceElement[] trace, int framesInCommon, Map<Throwable, Boolean> seen) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        out.append(text);
    }

    /** text as UTF-8, gzip-compressed. */
    public static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
