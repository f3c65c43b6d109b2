/*
 * A single shared dispatcher that ignores the given context and hands every block to the scheduler
 * of Dispatchers.DEFAULT, tagged with TaskContexts.FORWARD_CONTEXT.
 */
package app.dispatch;

import app.concurrent.UnconfinedDispatcherBase;
import app.context.ExecutionContext;

public final class UnconfinedDispatcher extends UnconfinedDispatcherBase {
    public static final UnconfinedDispatcher INSTANCE;

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        Dispatchers.DEFAULT.scheduler.enqueue(block, TaskContexts.FORWARD_CONTEXT);
    }

    static {
        // Built once in the static initializer, so every user shares INSTANCE.
        INSTANCE = new UnconfinedDispatcher();
    }
}
