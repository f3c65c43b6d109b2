package collect;

import java.util.ArrayDeque;

/** Stand-in for Kotlin's ArrayDeque that the crash reporter keeps its log entries in. */
public class EntryDeque<E> extends ArrayDeque<E> {
}
