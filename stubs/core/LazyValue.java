package core;

/** Stand-in for Kotlin's Lazy: only the members the app's dispatch code uses. */
public interface LazyValue<T> {
    T getValue();
}
