package support;

import android.content.Context;

import info.BuildInfo;
import sets.TagSetBuilder;
import tracer.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

    /**
     * Appends throwable as printStackTrace prints it: depth tabs, caption and the throwable, its
     * frames but the last framesInCommon, then its suppressed and its cause; one seen twice is
     * marked circular.
     */
    public static void appendStackTrace(Throwable throwable, StringBuilder out, int depth, String caption,
            StackTraceElement[] trace, int framesInCommon, Map<Throwable, Boolean> seen) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indent.append('\t');
        }
        if (seen.put(throwable, Boolean.TRUE) != null) {
            out.append(indent).append(caption).append("[CIRCULAR REFERENCE: ").append(throwable).append("]\n");
            return;
        }
        out.append(indent).append(caption).append(throwable).append('\n');
        for (int i = 0; i < trace.length - framesInCommon; i++) {
            out.append(indent).append("\tat ").append(trace[i]).append('\n');
        }
        if (framesInCommon > 0) {
            out.append(indent).append("\t... ").append(framesInCommon).append(" more\n");
        }
        for (Throwable suppressed : throwable.getSuppressed()) {
            StackTraceElement[] inner = suppressed.getStackTrace();
            appendStackTrace(suppressed, out, depth + 1, "Suppressed: ", inner, framesInCommon(inner, trace), seen);
        }
        Throwable cause = throwable.getCause();
        if (cause != null) {
            StackTraceElement[] inner = cause.getStackTrace();
            appendStackTrace(cause, out, depth, "Caused by: ", inner, framesInCommon(inner, trace), seen);
        }
    }

    /** How many frames at the bottom of trace equal those at the bottom of enclosing. */
    private static int framesInCommon(StackTraceElement[] trace, StackTraceElement[] enclosing) {
        int common = 0;
        while (common < trace.length && common < enclosing.length
                && trace[trace.length - 1 - common].equals(enclosing[enclosing.length - 1 - common])) {
            common++;
        }
        return common;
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
