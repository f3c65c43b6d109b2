package collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for Kotlin's collection helpers: only the members the app's dispatch code uses. */
public final class CollectionUtils {
    /** A new list with the items in iteration order. */
    public static <T> List<T> copyToList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
