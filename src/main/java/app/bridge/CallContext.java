package app.bridge;

import common.ActivityHost;
import core.BridgeState;

/**
 * Holds a token string, the bridge state and the activity host together.
 */
public final class CallContext {

    /**
     * All three references are final and set once by the constructor; none is checked for null.
     */
    public final String token;
    public final BridgeState sink;
    public final ActivityHost host;

    public CallContext(String token, BridgeState sink, ActivityHost host) {
        this.token = token;
        this.sink = sink;
        this.host = host;
    }
}
