package tracer;

import android.content.Context;

import core.LazyValue;
import drops.DropsHolder;
import remote.RemoteConfig;
import tags.TagStore;

/** Stand-in for the crash reporter library's shared state: only the members the app's dispatch code uses. */
public abstract class TracerContext {
    public final Context context;
    public final TagStore tags;
    public final LazyValue<SystemInfo> systemInfo;
    public final DropsHolder dropsHolder;
    public final TracerConfiguration configuration;
    /** Set once the remote config is missing or turns the tracer off. */
    public boolean disabled;

    public TracerContext(Context context, TagStore tags, LazyValue<SystemInfo> systemInfo, DropsHolder dropsHolder,
            TracerConfiguration configuration) {
        this.context = context;
        this.tags = tags;
        this.systemInfo = systemInfo;
        this.dropsHolder = dropsHolder;
        this.configuration = configuration;
    }

    /** The remote config, or null when there is none. */
    public abstract RemoteConfig remoteConfig();

    /** The library token that reports are sent with, or null. */
    public abstract String libToken();
}
