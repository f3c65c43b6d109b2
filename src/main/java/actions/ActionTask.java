package actions;

import android.view.View;

import app.bridge.DownloadTarget;
import app.bridge.NetworkAvailableCallback;

import java.io.IOException;

import ru.valrara.app.LauncherActivity;

/**
 * Runs one small action chosen by kind: 3 retries the page when the network returns, 4 drops a
 * failed download.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                // Only while the no-connection screen shows and the WebView still exists.
                LauncherActivity activity = ((NetworkAvailableCallback) target).activity;
                if (activity.pagesShown && activity.contentScroll.getVisibility() == View.VISIBLE
                    && activity.webView != null) {
                    activity.retryLoad();
                }
                break;
            }
            case 4: {
                DownloadTarget download = (DownloadTarget) target;
                download.failed = true;
                try {
                    download.stream.close();
                } catch (IOException ignored) {
                }
                download.delete();
                break;
            }
        }
    }
}
