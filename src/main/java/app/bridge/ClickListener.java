package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ru.valrara.app.LauncherActivity;
import ru.valrara.app.PomoshActivity;

/**
 * Link buttons; kind 0 opens a saved page (a URL string) from its copy, kind 1 follows a help
 * tile's link (a Uri): tel goes to the dialer.
 */
public final class ClickListener implements View.OnClickListener {
    public final Object activity;
    public final Object link;
    public final int kind;

    public ClickListener(Object activity, Object link, int kind) {
        this.activity = activity;
        this.link = link;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            LauncherActivity launcher = (LauncherActivity) activity;
            if (launcher.webView == null) return;
            launcher.cachedPageShown = true;
            launcher.webView.loadUrl((String) link);
            return;
        }
        PomoshActivity help = (PomoshActivity) activity;
        Uri uri = (Uri) link;
        if ("tel".equals(uri.getScheme())) {
            help.dialNumber(uri);
            return;
        }
        try {
            help.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
