package drops;

import java.io.File;
import java.util.List;

import support.TracerSupport;

/** Stand-in for the crash reporter library's store of drop records: only the members the app's dispatch code uses. */
public abstract class DropStore {
    /** Guards state and the two files. */
    public final Object lock = new Object();
    public final File file;
    /** Where file is moved while its drops are being sent. */
    public final File pendingFile;
    /** UnreadDrops, LoadedDrops or SendingDrops. */
    public TracerSupport state = new UnreadDrops();

    public DropStore(File file, File pendingFile) {
        this.file = file;
        this.pendingFile = pendingFile;
    }

    /** The drops stored in file. */
    public abstract List<DropRecord> readAll();

    /** Takes back drops whose sending failed, so a later report sends them. */
    public abstract void restore(List<DropRecord> drops);
}
