package app.assets;

/** A route: requests to appassets.androidplatform.net under prefix go to handler. */
public final class PathHandler {
    public final String authority = "appassets.androidplatform.net";
    public final String prefix;
    public final AssetHandler handler;

    public PathHandler(String prefix, AssetHandler handler) {
        this.prefix = prefix;
        this.handler = handler;
    }
}
