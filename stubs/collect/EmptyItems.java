package collect;

import java.util.Collections;
import java.util.List;

/** Stand-in for Kotlin's shared empty list: only the members the app's dispatch code uses. */
public final class EmptyItems {
    public static final List INSTANCE = Collections.EMPTY_LIST;
}
