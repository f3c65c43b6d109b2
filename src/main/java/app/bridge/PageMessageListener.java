package app.bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import callback.ResponseSink;
import common.ActivityHost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page bridge's two parts; {@code kind} chooses what {@code target} is. Kind 11 stands for the
 * activity that the commands work on; kind 0 holds the {@link CallContext} and takes each message
 * that a page of the site posts: {@code {"id":N,"komanda":"…","dannye":{…}}}.
 */
public final class PageMessageListener extends ActivityHost implements WebViewCompat.WebMessageListener {
    public final int kind;
    public final Object target;

    public PageMessageListener(int kind, Object target) {
        super(kind == 11 ? target : null);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // A message that is not such an object, or whose command is not a plain word, is dropped
        // without a reply.
        long id;
        String command;
        JSONObject data;
        try {
            JSONObject parsed = new JSONObject(message);
            id = parsed.getLong("id");
            command = parsed.getString("komanda");
            data = parsed.optJSONObject("dannye");
        } catch (JSONException | RuntimeException e) {
            return;
        }
        if (!BridgeDispatcher.MESSAGE_PATTERN.matcher(command).matches()) return;
        CallContext context = (CallContext) target;
        ResponseSink reply = replyProxy::postMessage;
        JSONObject args = data == null ? new JSONObject() : data;
        // Outbox commands first, then the reminder commands of the bridge state; anything else is
        // answered with an error, so each message gets exactly one reply.
        if (!BridgeDispatcher.handleCommand(id, command, args, context.host, reply)
            && !context.sink.handle(id, command, args, reply)) {
            reply.send(BridgeDispatcher.errorResponse("неизвестная команда", id));
        }
    }
}
