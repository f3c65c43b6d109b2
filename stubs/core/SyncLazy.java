package core;

import java.util.function.Supplier;

/** Stand-in for Kotlin's synchronized lazy: the value is made once, under a lock, on first use. */
public final class SyncLazy<T> implements LazyValue<T> {
    private Supplier<? extends T> initializer;
    private T value;

    public SyncLazy(Supplier<? extends T> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized T getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
