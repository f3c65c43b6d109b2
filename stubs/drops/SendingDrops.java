package drops;

import java.util.List;

import support.TracerSupport;

/** Stand-in for the crash reporter library's drop-store state "being sent". */
public final class SendingDrops extends TracerSupport {
    public final List<DropRecord> items;

    public SendingDrops(List<DropRecord> items) {
        this.items = items;
    }
}
