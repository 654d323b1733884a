/*
 * Tests a task pool: its thread count must resize both ways, and queued tasks must start in order
 * of scheduled time. In the ordering test, one blocked task holds the only worker, two more are
 * queued out of order, and then a shared latch releases them all.
 */
package com.dalralin.backup.server.task.scheduler;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.EmailTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutionPoolTest {

    /** ServerFacade.setServerProperties resizes the pools both ways at run time. */
    @Test
    public void poolGrowsAndShrinks() {
        TaskExecutionPool pool = TaskExecutionPool.createPool(2);
        try {
            pool.setThreadCount(6);
            assertEquals(6, pool.getCorePoolSize());
            assertEquals(6, pool.getMaximumPoolSize());
            pool.setThreadCount(1);
            assertEquals(1, pool.getCorePoolSize());
            assertEquals(1, pool.getMaximumPoolSize());
        } finally {
            // Runs even when an assertion fails, so worker threads never outlive the test.
            pool.shutdownNow();
        }
    }

    /** a task scheduled at the given time that records its name when it runs, then waits for the gate */
    private static TaskRunner runner(final String name, long scheduled, final CountDownLatch gate, final List<String> order) {
        TaskExecutionContext ctx = new TaskExecutionContext();
        ctx.setScheduledTime(new Date(scheduled));
        return new TaskRunner(new EmailTask(ctx)) {
            @Override
            public void run() {
                order.add(name);
                try {
                    // Every task waits on the same gate, so one countDown frees the running task,
                    // and queued ones then pass straight through.
                    gate.await();
                } catch (InterruptedException e) {
                }
            }
        };
    }

    /** Of two waiting tasks of one priority, the one scheduled first runs first. */
    @Test
    public void earlierScheduledTaskRunsFirst() throws Exception {
        TaskExecutionPool pool = TaskExecutionPool.createPool(1);
        CountDownLatch release = new CountDownLatch(1);
        // Synchronized because pool threads write it while the test thread reads it.
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        try {
            pool.execute(runner("running", 0, release, order));
            // Waiting until the first name appears proves the single worker is busy, so the next
            // two tasks must queue.
            while (order.isEmpty()) {
                Thread.sleep(10);
            }
            pool.execute(runner("later", 2000, release, order));
            // Submitted last but scheduled 1000 ms before "later", so plain submission order would
            // fail the check.
            pool.execute(runner("earlier", 1000, release, order));
            release.countDown();
            // Queued tasks still run after shutdown; awaitTermination waits up to 10 seconds for
            // them.
            pool.shutdown();
            pool.awaitTermination(10, TimeUnit.SECONDS);
            assertEquals(Arrays.asList("running", "earlier", "later"), order);
        } finally {
            pool.shutdownNow();
        }
    }
}
