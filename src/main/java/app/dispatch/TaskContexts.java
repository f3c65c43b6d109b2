package app.dispatch;

/**
 * The task contexts that dispatchers queue blocks with.
 */
public final class TaskContexts {
    /** For blocks dispatched to the default dispatcher itself. */
    public static final TaskContext DEFAULT_CONTEXT = new TaskContext("DEFAULT_CONTEXT");
    /** For blocks that another dispatcher forwards to the default one. */
    public static final TaskContext FORWARD_CONTEXT = new TaskContext("FORWARD_CONTEXT");
}
