package app.dispatch;

/**
 * The shared dispatchers.
 */
public final class Dispatchers {
    /** Runs blocks on a scheduler with at least two workers, or one per processor. */
    public static final SchedulerDispatcher DEFAULT =
            new Default(new Scheduler("DefaultDispatcher", Math.max(2, Runtime.getRuntime().availableProcessors())));

    // SchedulerDispatcher is abstract; this is the concrete one behind DEFAULT.
    private static final class Default extends SchedulerDispatcher {
        Default(Scheduler scheduler) {
            this.scheduler = scheduler;
        }
    }
}
