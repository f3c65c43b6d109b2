package app.concurrent;

import app.context.ExecutionContext;

/**
 * Runs blocks somewhere other than the caller's stack.
 */
public abstract class DispatcherBase {
    /** Arranges for block to run; context is the one the block belongs to. */
    public abstract void dispatch(ExecutionContext context, Runnable block);
}
