/*
 * Checks that the unconfined dispatcher runs a block off the calling thread on a DefaultDispatcher
 * worker, and that a RunnableTask's text names its block, time and context.
 */
package ru.valrara.app;

import static org.junit.Assert.*;

import app.dispatch.RunnableTask;
import app.dispatch.TaskContexts;
import app.dispatch.UnconfinedDispatcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unconfined dispatcher: blocks run on the default scheduler's workers, tasks name their block. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
    @Test
    public void dispatchRunsBlockOnDefaultWorker() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // An array is used because the local class can capture only effectively final variables.
        Thread[] ran = new Thread[1];
        class Mark implements Runnable {
            public void run() {
                ran[0] = Thread.currentThread();
                done.countDown();
            }
        }
        // Dispatched with a null context; the latch waits at most ten seconds for the block to
        // run.
        UnconfinedDispatcher.INSTANCE.dispatch(null, new Mark());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ran[0]);
        // Scheduler.enqueue names each worker with the scheduler name, then -worker- and a count.
        assertTrue(ran[0].getName(), ran[0].getName().startsWith("DefaultDispatcher-worker-"));
        assertTrue(new RunnableTask(new Mark(), 5, TaskContexts.FORWARD_CONTEXT).toString()
            .matches("Task\\[Mark@[0-9a-f]+, 5, FORWARD_CONTEXT]"));
    }
}
