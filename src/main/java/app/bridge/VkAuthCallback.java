package app.bridge;

import android.net.Uri;

import com.vk.id.auth.VKIDAuthCallback;

import ru.valrara.app.LauncherActivity;

/**
 * Rappel d'autorisation VK ID, avec l'état et l'URL de la demande d'origine.
 */
public final class VkAuthCallback implements VKIDAuthCallback {
    public final LauncherActivity activity;
    public final String state;
    public final String url;

    /**
     * state is the request's validated state value, and url is the full authorize URL that was
     * intercepted.
     */
    public VkAuthCallback(LauncherActivity activity, String state, String url) {
        super();
        this.activity = activity;
        this.state = state;
        this.url = url;
    }

    /** The code goes to the request's checked redirect address, with its state, in the WebView. */
    @Override
    public void onAuthCode(String code) {
        if (activity.webView == null) return;
        String redirect = Uri.parse(url).getQueryParameter("redirect_uri");
        activity.awaitingAuthReturn = true;
        activity.hasAuthCode = true;
        activity.webView.loadUrl(Uri.parse(redirect).buildUpon()
            .appendQueryParameter("code", code).appendQueryParameter("state", state).build().toString());
    }

    /** Failure or cancel: the authorize page itself loads in the WebView, so sign-in goes on there. */
    @Override
    public void onFail(String description) {
        if (activity.webView == null) return;
        activity.pendingLoad = true;
        activity.webView.loadUrl(url);
    }
}
