package drops;

import java.util.List;

import support.TracerSupport;

/** Stand-in for the crash reporter library's drop-store state "read and not being sent". */
public final class LoadedDrops extends TracerSupport {
    public final List<DropRecord> items;

    public LoadedDrops(List<DropRecord> items) {
        this.items = items;
    }
}
