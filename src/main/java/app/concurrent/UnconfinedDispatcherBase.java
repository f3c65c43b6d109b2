package app.concurrent;

/**
 * Base of the dispatcher that is not tied to any thread.
 */
public abstract class UnconfinedDispatcherBase extends DispatcherBase {
}
