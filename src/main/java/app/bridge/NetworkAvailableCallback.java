/*
 * When the system reports a usable network, posts ActionTask mode 3 on the activity's handler 1500
 * ms later, so the reaction runs on that handler's thread instead of the connectivity callback
 * thread.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import ru.valrara.app.LauncherActivity;

import actions.ActionTask;

/**
 * Réagit au retour du réseau, avec un délai de 1,5 s.
 */
public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {

    public final LauncherActivity activity;

    public NetworkAvailableCallback(LauncherActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        activity.handler.postDelayed(new ActionTask(3, this), 1500L);
    }
}
