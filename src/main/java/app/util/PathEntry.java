package app.util;

import app.assets.AssetHandler;

/** A path prefix and the handler meant for it, before it becomes a route. */
public final class PathEntry {
    public final String prefix;
    public final AssetHandler handler;

    public PathEntry(String prefix, AssetHandler handler) {
        this.prefix = prefix;
        this.handler = handler;
    }
}
