/*
 * Singleton stage that starts and stops the shared TaskScheduler. start obtains
 * TaskScheduler.getInstance() and starts it, shutdown calls its shutdown, and the synchronized
 * started flag makes repeated calls no-ops.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.task.scheduler.TaskScheduler;

/**
 * This wrapper wraps the task scheduler object
 */
public class TaskSchedulerWrapper implements Wrapper {
	private static final String NAME = "Task Scheduler Service";
	private Boolean started = false;
	private TaskScheduler taskScheduler = null;
	private static TaskSchedulerWrapper instance = null;

	private TaskSchedulerWrapper() {
	}

	public static synchronized TaskSchedulerWrapper getInstance() {
		if (instance == null) {
			instance = new TaskSchedulerWrapper();
		}
		return instance;
	}

	/**
	 * Null until the first start; the reference is kept after shutdown.
	 */
	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	public synchronized void shutdown() throws ShutdownException {
		if (!started) {
			return;
		}
		taskScheduler.shutdown();
		started = false;
	}

	public synchronized void start() throws StartupException {
		if (started) {
			return;
		}
		taskScheduler = TaskScheduler.getInstance();
		taskScheduler.start();
		started = true;
	}
}
