/*
 * Wraps a plain Runnable as a DispatchTask. run executes the block, and in the finally step reads
 * the context's class, which throws NullPointerException when context is null even if the block
 * itself threw.
 */
package app.dispatch;

import app.concurrent.Identity;

public final class RunnableTask extends DispatchTask {
    public final Runnable block;

    public RunnableTask(Runnable block, long deadline, TaskContext context) {
        super(deadline, context);
        this.block = block;
    }

    @Override
    public final void run() {
        try {
            this.block.run();
        } finally {
            TaskContext ctx = this.context;
            ctx.getClass();
        }

    }

    @Override
    public final String toString() {
        // The block's identity comes from Identity.hashOf, so two tasks wrapping the same block
        // print the same id.
        return "Task[" + block.getClass().getSimpleName() + '@' + Identity.hashOf(block) + ", " + this.deadline + ", " + this.context + ']';
    }
}
