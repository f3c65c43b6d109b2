package app.bridge;

import org.json.JSONException;

import callback.ResponseSink;
import core.BridgeState;

/** Answers a request with the bridge state and its {@code postavleno} flag. */
public final class StatusReporter {

    public final ResponseSink callback;
    public final long requestId;
    public final BridgeState settings;

    public StatusReporter(ResponseSink callback, long requestId, BridgeState settings) {
        this.callback = callback;
        this.requestId = requestId;
        this.settings = settings;
    }

    /** Sends the state with {@code postavleno} set to the given flag, or an error response if that fails. */
    public void reportPosted(boolean canNotify) {
        // The caller always gets exactly one reply. A JSONException from toJson, put or okResponse
        // (which rethrows it undeclared) becomes an error response with the same request id.
        try {
            callback.send(BridgeDispatcher.okResponse(requestId,
                    settings.toJson().put("postavleno", canNotify)));
        } catch (JSONException ignored) {
            String response = BridgeDispatcher.errorResponse("не вышло", requestId);
            callback.send(response);
        }
    }
}
