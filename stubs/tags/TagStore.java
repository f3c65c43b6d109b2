package tags;

import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the crash reporter library's custom tags: only the members the app's dispatch code uses. */
public final class TagStore {
    public final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
}
