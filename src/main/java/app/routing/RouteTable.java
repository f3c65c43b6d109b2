package app.routing;

import java.util.List;

import app.assets.PathHandler;

/** The routes a WebView client serves, tried in order. */
public final class RouteTable {
    public List<PathHandler> paths;
}
