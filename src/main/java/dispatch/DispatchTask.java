/*
 * Packs twelve unrelated deferred actions into one Runnable, with the branch chosen by an integer
 * kind fixed at construction, so callers can post any of them to a handler as a single object. The
 * target and argument are cast to whatever each kind expects, so a mismatched pair fails with
 * ClassCastException when run, not when built. The largest branch sends a non-fatal crash report:
 * it snapshots buffered log lines and tags, gzips the stack trace and logs, claims pending drop
 * records from their store, and posts a multipart request; on failure it hands the drops back to
 * the store. Other branches finish or feed a WebView file download, navigate the launcher WebView,
 * schedule a delayed background download, register a back-press observer or apply a typeface.
 */
package dispatch;

import app.bridge.DownloadTarget;
import app.bridge.FileNameCallback;
import app.bridge.SaveResultTask;
import app.bridge.WebDownloader;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import collect.CollectionUtils;
import collect.EmptyItems;

import com.vk.id.captcha.c.f;
import com.vk.id.captcha.web.VKCaptchaWebViewActivity;
import com.vk.id.captcha.web.e_2;
import com.vk.id.captcha.web.g_2;

import core.UnmatchedStateException;

import crash.CrashReporter;
import crash.LogEntry;
import crash.LogFormat;

import drops.DropRecord;
import drops.DropStore;
import drops.LoadedDrops;
import drops.SendingDrops;
import drops.UnreadDrops;

import fonts.TypefaceTarget;

import app.activity.ActivityHost;
import host.BackDispatcher;
import host.BackObserver;

import http.ByteBody;
import http.HttpRequest;
import http.HttpResponse;
import http.MultipartBody;
import http.MultipartBuilder;
import http.TextBody;

import info.BuildInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import logs.LogBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import random.RandomSource;

import remote.RemoteConfig;

import resources.Closeables;

import results.ResultSink;

import ru.valrara.app.LauncherActivity;

import sets.TagSetBuilder;

import startup.HttpDownloadTask;
import startup.MainHandlers;

import support.TracerSupport;

import tags.TagStore;

import text.Encodings;

import tracer.TracerContext;

import upload.CrashUploader;

import util.HostTokens;

/**
 * All three fields are final and set only by the constructor, so an instance always runs the same
 * branch with the same values however often it is posted.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 10 pick a specific action and any other value falls
     * to the typeface default.
     */
    public final int kind;
    /**
     * Receiver of the action, whose required class depends on kind, for example a CrashReporter
     * for 4 or a DownloadTarget for 8; kind 5 never reads it.
     */
    public final Object target;
    /**
     * Per-kind payload, for example the throwable for 4, a URL for 6, a base64 chunk for 8 or a
     * data URL for 9.
     */
    public final Object argument;

    /**
     * Parameter order is target, kind, argument, which differs from the field order above;
     * swapping them still compiles because target and argument are both Object.
     */
    public DispatchTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    {
                        ArrayList items = (ArrayList) this.argument;
                        // Casts the argument to a list and hands it with the sink to the static
                        // helper; kinds 1 to 3 likewise only cast their two values and forward
                        // them.
                        f.a((ResultSink) this.target, items);
                        return;
                    }
                case 1:
                    VKCaptchaWebViewActivity.l((VKCaptchaWebViewActivity) this.target, (String) this.argument);
                    return;
                case 2:
                    e_2.b((JSONObject) this.target, (e_2) this.argument);
                    return;
                case 3:
                    g_2.c((g_2) this.target, (WebResourceError) this.argument);
                    return;
                case 4:
                    {
                        CrashReporter reporter = (CrashReporter) this.target;
                        Throwable throwable = (Throwable) this.argument;
                        TracerContext tracer = reporter.tracer;
                        // The result is true when the tracer was already switched off, or when the
                        // remote config is missing or reports disabled; in the latter case the
                        // tracer flag is latched, so later reports skip the config lookup.
                        boolean disabled;
                        if (!tracer.disabled) {
                            RemoteConfig remoteConfig = tracer.remoteConfig();
                            if (remoteConfig != null && !remoteConfig.isDisabled()) {
                                disabled = false;
                            } else {
                                tracer.disabled = true;
                                disabled = true;
                            }
                        } else {
                            disabled = true;
                        }
                        if (disabled) {
                            Log.d("Tracer", "Tracer is disabled");
                            // The reporter is marked disabled as well, and nothing is uploaded for
                            // this throwable.
                            reporter.disabled = true;
                        } else if (reporter.limiter.isLimited("CRASH_REPORT")) {
                            Log.e("Tracer", "Feature CRASH_REPORT limited");
                        } else {
                            CrashUploader uploader = reporter.uploader;
                            LogBuffer logBuffer = reporter.logBuffer;
                            List logEntries;
                            // The buffer is copied under its own lock, so the rest of the report
                            // is built from a snapshot while other threads keep logging.
                            synchronized (logBuffer.entries) {
                                logEntries = CollectionUtils.copyToList(logBuffer.entries);
                            }
                            TagStore tagStore = reporter.tracer.tags;
                            TagSetBuilder tagBuilder = new TagSetBuilder(10);
                            // Tags are read under the store's lock, and each entry becomes one
                            // key=value string.
                            synchronized (tagStore.values) {
                                for (Map.Entry<String, String> entry : tagStore.values.entrySet()) {
                                    tagBuilder.add(entry.getKey() + "=" + entry.getValue());
                                }
                            }
                            TagSetBuilder tags = TracerSupport.freeze(tagBuilder);
                            String libToken;
                            // A missing lib token ends the report here, before anything is gzipped
                            // or claimed from the drop store, so there are no drops to restore.
                            try {
                                libToken = uploader.tracer.libToken();
                                if (libToken == null) {
                                    throw new IllegalStateException("No lib token");
                                }
                            } catch (Exception e) {
                                Log.e("Tracer", "No lib token");
                                return;
                            }
                            String hostAppToken = HostTokens.read(uploader.tracer.context);
                            TracerContext uploadTracer = uploader.tracer;
                            // Tags go into the bean only when at least one exists; an empty set is
                            // passed as null.
                            String uploadBean = TracerSupport.createUploadBean(uploadTracer.context,
                                    uploadTracer.systemInfo.getValue(), BuildInfo.CURRENT,
                                    new Date(), null, !tags.isEmpty() ? tags : null).toString();
                            StringBuilder traceBuilder = new StringBuilder();
                            StackTraceElement[] stackTrace = throwable.getStackTrace();
                            TracerSupport.appendStackTrace(throwable, traceBuilder, 0, "", stackTrace, 0,
                                    new IdentityHashMap<>());
                            byte[] stackBytes = TracerSupport.gzip(traceBuilder.toString());
                            String logText;
                            // An empty log buffer yields null, which later leaves the logs part
                            // out of the request.
                            if (logEntries.isEmpty()) {
                                logText = null;
                            } else {
                                StringBuilder logBuilder = new StringBuilder();
                                Iterator iterator = logEntries.iterator();
                                int index = 0;
                                while (iterator.hasNext()) {
                                    LogEntry entry = (LogEntry) iterator.next();
                                    // Each line reads "#index time | message", with index counting
                                    // from 0 in buffer order.
                                    logBuilder.append("#");
                                    logBuilder.append(String.valueOf(index));
                                    logBuilder.append(" ");
                                    String time = LogFormat.DATE_FORMAT.format(new Date(entry.timestamp));
                                    int length = time.length();
                                    // Put a colon between the hours and minutes of the zone offset.
                                    int zoneMinutesStart = length - 2;
                                    logBuilder.append(time, 0, zoneMinutesStart);
                                    logBuilder.append(':');
                                    logBuilder.append(time, zoneMinutesStart, length);
                                    logBuilder.append(" | ");
                                    logBuilder.append(entry.message);
                                    logBuilder.append("\n");
                                    index++;
                                }
                                logText = logBuilder.toString();
                            }
                            byte[] logBytes;
                            if (logText != null) {
                                logBytes = TracerSupport.gzip(logText);
                            } else {
                                logBytes = null;
                            }
                            // Take the stored drops for sending, marking them as in flight.
                            DropStore dropStore = uploader.tracer.dropsHolder.lazyStore.getValue();
                            TracerSupport state = dropStore.state;
                            List drops;
                            // The first two checks are a lock-free fast path for states that give
                            // nothing to send; otherwise the state is read again under the lock
                            // because another thread may have changed it meanwhile.
                            collecting: {
                                if (state instanceof LoadedDrops && ((LoadedDrops) state).items.isEmpty()) {
                                    drops = EmptyItems.INSTANCE;
                                } else if (state instanceof SendingDrops) {
                                    drops = EmptyItems.INSTANCE;
                                } else {
                                    synchronized (dropStore.lock) {
                                        TracerSupport current = dropStore.state;
                                        if (current instanceof UnreadDrops) {
                                            // Records still on disk are read now, only while the
                                            // lock is held.
                                            drops = dropStore.readAll();
                                        } else {
                                            if (!(current instanceof LoadedDrops)) {
                                                if (!(current instanceof SendingDrops)) {
                                                    // Any state other than unread, loaded or sending is
                                                    // treated as impossible.
                                                    throw new UnmatchedStateException();
                                                }
                                                drops = EmptyItems.INSTANCE;
                                                break collecting;
                                            }
                                            drops = ((LoadedDrops) current).items;
                                        }
                                        if (!drops.isEmpty()) {
                                            // Non-empty drops move the file to the pending name
                                            // and switch the state to SendingDrops, so a
                                            // concurrent report takes nothing until they are
                                            // restored; an empty result is cached as LoadedDrops
                                            // so the file is not read again.
                                            dropStore.file.renameTo(dropStore.pendingFile);
                                            dropStore.state = new SendingDrops(drops);
                                        } else {
                                            dropStore.state = new LoadedDrops(EmptyItems.INSTANCE);
                                        }
                                    }
                                }
                            }
                            Collection dropItems;
                            // An empty list becomes null, so the drops part is omitted rather than
                            // sent as an empty array.
                            if (!drops.isEmpty()) {
                                dropItems = drops;
                            } else {
                                dropItems = null;
                            }
                            String dropsJson;
                            if (dropItems != null) {
                                JSONArray array = new JSONArray();
                                // Each record becomes one JSON object with its event, reason and
                                // count.
                                for (DropRecord record : (Collection<DropRecord>) dropItems) {
                                    JSONObject object = new JSONObject();
                                    object.put("event", record.event);
                                    object.put("reason", record.reason);
                                    object.put("count", record.count);
                                    array.put(object);
                                }
                                dropsJson = array.toString();
                            } else {
                                dropsJson = null;
                            }
                            String apiUrl = uploader.tracer.configuration.apiUrlProvider.url;
                            // The path is appended without escaping, while query parameter values
                            // are encoded; the host-app token is added only when one was read.
                            Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("api/crash/upload")
                                    .appendQueryParameter("crashToken", libToken);
                            if (hostAppToken != null) {
                                uriBuilder.appendQueryParameter("crashHostAppToken", hostAppToken);
                            }
                            String uploadUrl = uriBuilder.toString();
                            MultipartBuilder multipart = new MultipartBuilder();
                            multipart.parts = new ArrayList<>();
                            // The type and severity fields are always NON_FATAL here, whatever the
                            // throwable is.
                            multipart.addField("type", "NON_FATAL");
                            multipart.addField("format", "JVM_STACKTRACE");
                            multipart.addField("severity", "NON_FATAL");
                            multipart.addPart("stackTrace", "stack.gzip", new ByteBody("application/octet-stream", stackBytes));
                            multipart.addPart("uploadBean", null, TextBody.create("application/json; charset=utf-8", uploadBean));
                            if (logBytes != null) {
                                multipart.addPart("logs", "logs.gzip", new ByteBody("application/octet-stream", logBytes));
                            }
                            if (dropsJson != null) {
                                multipart.addPart("drops", "drops.json", TextBody.create("application/json", dropsJson));
                            }
                            // The boundary is twelve dashes and a random long as 16 zero-padded
                            // hex digits; a draw of 255 gives "------------00000000000000ff".
                            MultipartBody body = new MultipartBody(String.format("------------%016x",
                                    RandomSource.shared.nextLong()),
                                    CollectionUtils.copyToList(multipart.parts));
                            HttpRequest request = new HttpRequest(uploadUrl, body);
                            IOException failure;
                            // Leaving this block means the send failed with failure set, and
                            // control falls through to logging and restoring the drops; a 200
                            // response returns from run() and leaves the drops in the sending
                            // state.
                            sending: {
                                HttpResponse response;
                                try {
                                    response = uploader.clientHolder.client.getValue().execute(request);
                                } catch (IOException e) {
                                    failure = e;
                                    break sending;
                                }
                                try {
                                    int code = response.code;
                                    String message = response.message;
                                    ByteBody responseBody = response.body;
                                    String contentType = responseBody.contentType;
                                    byte[] responseBytes = responseBody.bytes;
                                    String responseText = new String(responseBytes, Encodings.UTF_8);
                                    // The response text reaches the handler before the status is
                                    // checked, so error bodies are handled too.
                                    uploader.responseHandler.onResponse(contentType, responseText);
                                    // Any status other than 200, including other 2xx codes, is
                                    // turned into an IOException and counts as a failure.
                                    if (code != 200) {
                                        throw new IOException("HTTP " + code + " " + message);
                                    }
                                    return;
                                } catch (Throwable t) {
                                    try {
                                        // The response is closed with the pending throwable and
                                        // that throwable is rethrown; only an IOException is
                                        // caught here, so any other throwable reaches the outer
                                        // handler of run().
                                        Closeables.closeWith(response, t);
                                        throw t;
                                    } catch (IOException e) {
                                        failure = e;
                                    }
                                }
                            }
                            // The failure is logged under a different tag from the earlier tracer
                            // messages.
                            Log.e("ru.ok.tracer", "Tracer crash report failed", failure);
                            // Hand the drops back so they are sent with a later report.
                            uploader.tracer.dropsHolder.lazyStore.getValue().restore(drops);
                        }
                        return;
                    }
                case 5:
                    {
                        // From API 28 the handler comes from MainHandlers.createAsync and earlier
                        // versions get an ordinary handler; both post to the main looper.
                        Handler handler = Build.VERSION.SDK_INT >= 28 ? MainHandlers.createAsync(Looper.getMainLooper())
                                : new Handler(Looper.getMainLooper());
                        // Random delay of 5 to 6 seconds.
                        int delay = new Random().nextInt(1000);
                        // nextInt(1000) returns 0 to 999, so a draw of 250 starts the download
                        // after 5250 ms; the context is taken from the argument.
                        handler.postDelayed(new HttpDownloadTask((Context) this.argument, 0), delay + 5000);
                        return;
                    }
                case 6:
                    {
                        LauncherActivity launcherActivity = (LauncherActivity) this.target;
                        WebView webView = launcherActivity.webView;
                        // With no WebView yet, the request is ignored.
                        if (webView != null) {
                            WebBackForwardList history = webView.copyBackForwardList();
                            int currentIndex = history.getCurrentIndex();
                            WebHistoryItem currentItem = history.getCurrentItem();
                            // At index 0 there is no earlier entry, so previousItem stays null and
                            // a fresh load follows.
                            WebHistoryItem previousItem = currentIndex > 0 ? history.getItemAtIndex(currentIndex - 1) : null;
                            String url = (String) this.argument;
                            // Going back is chosen only when the URL equals the previous entry and
                            // not the current one, so returning to the prior page pops history
                            // instead of adding a duplicate entry; with history [A, B] at B, URL A
                            // calls goBack, while URL B or C calls loadUrl.
                            if (currentItem == null || previousItem == null || url.equals(currentItem.getUrl()) || !url.equals(previousItem.getUrl())) {
                                launcherActivity.webView.loadUrl(url);
                                return;
                            } else {
                                launcherActivity.webView.goBack();
                                return;
                            }
                        }
                        return;
                    }
                case 7:
                    {
                        WebDownloader webDownloader = (WebDownloader) this.target;
                        DownloadTarget downloadTarget = (DownloadTarget) this.argument;
                        // saved stays false when closing fails or an earlier chunk marked the
                        // target failed; in that case the partial file is deleted.
                        boolean saved = false;
                        try {
                            downloadTarget.stream.close();
                        } catch (IOException e) {
                            downloadTarget.failed = true;
                        }
                        if (downloadTarget.failed) {
                            downloadTarget.delete();
                        } else {
                            try {
                                // From API 29 the MediaStore entry is published by clearing
                                // IS_PENDING; earlier versions register the file with
                                // DownloadManager, with media scanning and a notification enabled,
                                // and replace the URI with a FileProvider content URI under the
                                // package-name-based authority.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                    downloadTarget.owner.activity.getContentResolver().update(downloadTarget.uri, contentValues, null, null);
                                } else {
                                    DownloadManager downloadManager = downloadTarget.owner.activity.getSystemService(DownloadManager.class);
                                    if (downloadManager != null) {
                                        downloadManager.addCompletedDownload(downloadTarget.file.getName(), "Путь наблюдателя", true, downloadTarget.mimeType, downloadTarget.file.getAbsolutePath(), downloadTarget.file.length(), true);
                                    }
                                    downloadTarget.uri = FileProvider.getUriForFile(downloadTarget.owner.activity, downloadTarget.owner.activity.getPackageName() + ".fajly", downloadTarget.file);
                                }
                            } catch (RuntimeException e) {
                                // The file is written; failing to register it does not fail the save.
                            }
                            // Reached even when the registration above threw, because only a
                            // failed write or close counts as a failed save.
                            saved = true;
                        }
                        // The result is posted to the downloader's handler, so SaveResultTask runs
                        // on that handler's thread whether or not the save succeeded.
                        webDownloader.handler.post(new SaveResultTask(webDownloader, saved, downloadTarget));
                        return;
                    }
                case 8:
                    {
                        // Appends one base64 chunk to a streamed download; once failed is set
                        // every later chunk is skipped, so a single bad chunk makes kind 7 delete
                        // the whole file.
                        DownloadTarget target = (DownloadTarget) this.target;
                        String chunk = (String) this.argument;
                        if (!target.failed) {
                            try {
                                // Malformed input throws IllegalArgumentException and marks the
                                // target failed.
                                byte[] decoded = Base64.decode(chunk, Base64.DEFAULT);
                                // failed is checked again after decoding, and a set flag drops the
                                // decoded bytes without writing them.
                                if (!target.failed) {
                                    try {
                                        target.stream.write(decoded);
                                        return;
                                    } catch (IOException e) {
                                        target.failed = true;
                                        return;
                                    }
                                }
                                return;
                            } catch (RuntimeException e) {
                                target.failed = true;
                                return;
                            }
                        }
                        return;
                    }
                case 9:
                    {
                        WebDownloader downloader = (WebDownloader) this.target;
                        String dataUrl = (String) this.argument;
                        // A data URL starts with the five characters "data:", so a comma before
                        // index 5, or none at all (-1), leaves no header and the save fails; for
                        // "data:text/plain;base64,SGk=" the comma is at 22 and the header is
                        // "text/plain;base64".
                        int commaIndex = dataUrl.indexOf(',');
                        if (commaIndex < 5) {
                            downloader.showSaveFailed();
                            return;
                        }
                        String header = dataUrl.substring(5, commaIndex);
                        // The base64 marker is matched case-insensitively using Locale.ROOT, so
                        // the result does not depend on the device language.
                        boolean isBase64 = header.toLowerCase(Locale.ROOT).contains(";base64");
                        // A header without a usable type falls back to text/plain.
                        String mimeType = WebDownloader.parseMimeType(header, "text/plain");
                        String preview = dataUrl;
                        // At most 200 characters of the URL are sent to the page script, which
                        // bounds the size of the injected expression.
                        if (preview.length() > 200) {
                            preview = preview.substring(0, 200);
                        }
                        // The preview is quoted as a JSON string literal so quotes and backslashes
                        // cannot break the expression; if the page lacks the global object the
                        // script yields an empty string, and the callback gets the result with the
                        // full URL, comma index and base64 flag.
                        downloader.webView.evaluateJavascript("window.__nbl?__nbl.imya(" + JSONObject.quote(preview) + "):''", new FileNameCallback(downloader, mimeType, dataUrl, commaIndex, isBase64));
                        return;
                    }
                case 10:
                    {
                        ActivityHost activityHost = (ActivityHost) this.target;
                        BackDispatcher dispatcher = (BackDispatcher) this.argument;
                        // The observer is tied to the host's lifecycle, with the dispatcher and
                        // host passed along.
                        activityHost.lifecycle.register(new BackObserver(dispatcher, activityHost));
                        return;
                    }
                default:
                    ((TypefaceTarget) this.target).applyTypeface((Typeface) this.argument);
                    return;
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves run() with its original type, even though
            // Runnable declares no checked exceptions.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets the caller write throw before the call.
        throw (T) thrown;
    }
}
