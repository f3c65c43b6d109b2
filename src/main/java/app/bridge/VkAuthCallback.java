package app.bridge;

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
}
