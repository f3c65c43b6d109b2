package drops;

import core.SyncLazy;

/** Stand-in for the crash reporter library's holder of the drop store: only the members the app's dispatch code uses. */
public final class DropsHolder {
    public final SyncLazy<DropStore> lazyStore;

    public DropsHolder(SyncLazy<DropStore> lazyStore) {
        this.lazyStore = lazyStore;
    }
}
