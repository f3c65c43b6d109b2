package app.bridge;

import android.view.View;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import kotlin.jvm.functions.Function0;

import ru.valrara.app.LauncherActivity;

/**
 * Rappel du geste retour (API 33+) ; {@code mode} choisit le traitement de {@code target}.
 */
public final class BackInvokeListener implements OnBackInvokedCallback {

    public final int mode;
    public final Object target;

    public BackInvokeListener(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (mode) {
            case 0: {
                // Quitte d'abord la vidéo plein écran, sinon revient en arrière dans le WebView.
                LauncherActivity activity = (LauncherActivity) target;
                if (activity.customView != null) {
                    activity.exitCustomView();
                } else {
                    WebView webView = activity.webView;
                    // With no history, nothing happens.
                    if (webView != null && webView.canGoBack()) {
                        // The pending url is cleared and the overlay hidden before going back.
                        activity.lastUrl = null;
                        activity.contentScroll.setVisibility(View.GONE);
                        activity.webView.goBack();
                    }
                }
                break;
            }
            default: {
                // Any other mode needs a Function0 target, which is called with no arguments.
                Function0<?> callback = (Function0<?>) target;
                callback.invoke();
            }
        }
    }
}
