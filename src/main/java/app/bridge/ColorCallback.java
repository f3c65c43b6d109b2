package app.bridge;

import android.graphics.Color;
import android.webkit.ValueCallback;

import java.util.regex.Matcher;

import ru.valrara.app.LauncherActivity;

/**
 * Answer of the page-background script: an opaque or partly transparent colour becomes the theme and
 * is remembered as {@code fon} for the next start; a transparent one changes nothing.
 */
public final class ColorCallback implements ValueCallback<String> {
    public final LauncherActivity activity;

    public ColorCallback(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String result) {
        Object value = WebDownloader.parseJson(result);
        Matcher m = value instanceof String ? LauncherActivity.colorPattern.matcher((String) value) : null;
        if (m == null || !m.matches() || (m.group(4) != null && Float.parseFloat(m.group(4)) == 0f)) return;
        int color = Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        activity.applyTheme(color);
        activity.prefs.edit().putInt("fon", color).apply();
    }
}
