package app.dispatch;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Runs queued tasks on a small pool of daemon worker threads, started as tasks arrive.
 */
public final class Scheduler {
    /** Updates the workers count of any scheduler. */
    public static final AtomicLongFieldUpdater<Scheduler> UPDATER =
            AtomicLongFieldUpdater.newUpdater(Scheduler.class, "workers");

    public final String name;
    public final int poolSize;
    /** Worker threads running now; never more than poolSize. */
    public volatile long workers;
    private final LinkedBlockingQueue<DispatchTask> queue = new LinkedBlockingQueue<>();

    public Scheduler(String name, int poolSize) {
        this.name = name;
        this.poolSize = poolSize;
    }

    /** Queues block as a RunnableTask stamped with the current time, and starts a worker while the pool is not full. */
    public void enqueue(Runnable block, TaskContext context) {
        queue.add(new RunnableTask(block, System.nanoTime(), context));
        long running = workers;
        if (running < poolSize && UPDATER.compareAndSet(this, running, running + 1)) {
            Thread worker = new Thread(this::work, name + "-worker-" + (running + 1));
            worker.setDaemon(true);
            worker.start();
        }
    }

    // Takes tasks until interrupted. A task's exception goes to the thread's uncaught-exception
    // handler and the worker carries on.
    private void work() {
        while (true) {
            DispatchTask task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                UPDATER.decrementAndGet(this);
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
            }
        }
    }
}
