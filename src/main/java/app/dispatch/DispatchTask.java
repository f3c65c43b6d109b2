/*
 * Abstract base for a runnable task that carries a public deadline value and a TaskContext.
 */
package app.dispatch;

public abstract class DispatchTask implements Runnable
{
    public long deadline;
    public TaskContext context;
    
    public DispatchTask(long deadline, TaskContext context) {
        this.deadline = deadline;
        this.context = context;
    }
}
