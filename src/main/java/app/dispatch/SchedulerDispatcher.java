/*
 * Dispatches blocks onto a Scheduler. It ignores the given ExecutionContext and always enqueues
 * with TaskContexts.DEFAULT_CONTEXT.
 */
package app.dispatch;

import app.concurrent.DispatcherBase;
import app.context.ExecutionContext;

public abstract class SchedulerDispatcher extends DispatcherBase {
    public Scheduler scheduler;

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        // scheduler must be assigned before the first dispatch, otherwise enqueue is called on
        // null.
        Scheduler scheduler = this.scheduler;
        scheduler.enqueue(block, TaskContexts.DEFAULT_CONTEXT);
    }
}
