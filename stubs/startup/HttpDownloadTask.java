package startup;

import android.content.Context;

/** Stand-in for a library's delayed start-up download; the stand-in has nothing to download. */
public final class HttpDownloadTask implements Runnable {
    public final Context context;
    public final int kind;

    public HttpDownloadTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /** Does nothing: there is no library here to start. */
    @Override
    public void run() {
    }
}
