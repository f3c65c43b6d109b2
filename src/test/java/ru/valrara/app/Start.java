/*
 * Builds LauncherActivity once, with a MAIN intent or, when the link property is set, a VIEW
 * intent for that link. It runs the main looper, then prints the WebView's last URL, whether the
 * splash, no-connection screen and status line are visible, and the no-connection texts.
 */
package ru.valrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the host here, launches LauncherActivity (with -Dlink=… as the VIEW
 * link, if given) and this prints what the screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // An unset or empty property means a plain launch.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Posted work runs first, so the printout shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("splash: " + (activity.splashLayer.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The no-connection screen counts as shown when its scroll content is visible.
        boolean offline = activity.contentScroll.getVisibility() == View.VISIBLE;
        System.out.println("no-connection screen: " + (offline ? "shown: " + activity.titleView.getText()
            + " / " + activity.messageView.getText() + " / [" + activity.retryButton.getText() + "] ["
            + activity.offlineButton.getText() + "]" : "hidden"));
        System.out.println("status line: " + (activity.statusText.getVisibility() == View.VISIBLE
            ? activity.statusText.getText() : "hidden"));
    }
}
