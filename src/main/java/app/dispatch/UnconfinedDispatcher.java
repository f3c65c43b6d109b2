package app.dispatch;

import app.concurrent.UnconfinedDispatcherBase;
import app.context.ExecutionContext;

public final class UnconfinedDispatcher extends UnconfinedDispatcherBase {
    public static final UnconfinedDispatcher INSTANCE;

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        // The block is never run in place. It is queued on the DEFAULT dispatcher's scheduler with
        // FORWARD_CONTEXT.
        SchedulerDispatcher dispatcher = Dispatchers.DEFAULT;
        TaskContext taskContext = TaskContexts.FORWARD_CONTEXT;
        dispatcher.scheduler.enqueue(block, taskContext);
    }

    static {
        // A single shared instance, created once when the class is initialized.
        UnconfinedDispatcher instance = new UnconfinedDispatcher();
        INSTANCE = instance;
    }
}
