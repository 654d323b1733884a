/*
 * Creates a pool of two threads, then checks that setThreadCount raises both the core and the
 * maximum size to six and later lowers both to one, shutting the pool down even if an assertion
 * fails.
 */
package com.dalralin.backup.server.task.scheduler;

import static org.junit.Assert.assertEquals;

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
            pool.shutdownNow();
        }
    }
}
