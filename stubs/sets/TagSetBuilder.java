package sets;

import java.util.LinkedHashSet;

/** Stand-in for Kotlin's SetBuilder that the crash reporter collects "key=value" tags in. */
public class TagSetBuilder extends LinkedHashSet<String> {
    public TagSetBuilder(int capacity) {
        super(capacity);
    }
}
