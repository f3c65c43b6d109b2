package host;

import app.activity.ActivityHost;

/** Stand-in for the lifecycle observer that ties AndroidX's back dispatcher to an activity. */
public final class BackObserver {
    public final BackDispatcher dispatcher;
    public final ActivityHost host;

    public BackObserver(BackDispatcher dispatcher, ActivityHost host) {
        this.dispatcher = dispatcher;
        this.host = host;
    }
}
