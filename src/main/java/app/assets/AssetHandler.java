package app.assets;

import android.content.Context;

import common.ActivityHost;

/** Serves the app's assets for the context it was made with. */
public final class AssetHandler {
    public final ActivityHost host;

    public AssetHandler(Context context) {
        this.host = new ActivityHost(context);
    }
}
