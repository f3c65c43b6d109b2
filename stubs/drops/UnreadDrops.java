package drops;

import support.TracerSupport;

/** Stand-in for the crash reporter library's drop-store state "file not read yet". */
public final class UnreadDrops extends TracerSupport {
}
