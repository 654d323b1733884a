/*
 * Wraps a scheduled Task so it can run on a thread. The run marks the task's persisted execution
 * context as running, runs the task, finishes it and reports completion to the scheduler. A latch
 * created at the start of run() and released at its very end lets cancelTask wait for the run to
 * end, while stopTask only signals. Runners are ordered two ways: the priority comparator uses
 * task priority and then scheduled time, while compareTo uses a creation sequence number.
 */
package com.dalralin.backup.server.task.scheduler;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class TaskRunner implements Runnable, Comparable<TaskRunner> {

	private static final Logger logger = LoggerFactory
			.getLogger(TaskRunner.class);

	private Task task;
	private Thread thread;
	private final Long sequenceNumber;
	/**
	 * Null until run() starts, then holds a count of 1 while the task runs and 0 after; cancelTask
	 * and stopTask read it to tell whether a run is in progress.
	 */
	private CountDownLatch taskRunning = null;

	@I18NMessage("Executing task ({0})")
	public static final String EXECUTING_TASK = "Messages.Main.executing-task";

	@I18NMessage("Shutting down")
	public static final String SHUTTING_DOWN = "Messages.Main.task-shutting-down";

	@I18NMessage("Unexpected error executing task")
	public static final String UNEXPECTED_ERROR_EXECUTING_TASK = "Errors.Main.unexpected-error-executing-task";

	@I18NMessage("Error updating task state to finished")
	public static final String ERROR_FINISHING_TASK = "Errors.Main.error-finishing-task";

	public static final long DEFAULT_CANCEL_WAIT_TIME_SECONDS = 15;

	/**
	 * Sequence used for equals and compareTo
	 */
	private static final AtomicLong seq = new AtomicLong();

	/**
	 * Used to prioritize the task runner based on the task priority and
	 * execution context scheduled date
	 */

	protected static final Comparator<Runnable> priorityComparator = new Comparator<Runnable>() {

		// Orders by priority first, using the priority's own compareTo, then by earlier scheduled
		// time; for example, equal priorities scheduled at 1000 and 2000 ms give -1. Arguments
		// that are not TaskRunners throw IllegalArgumentException.
		public int compare(Runnable o1, Runnable o2) {
			if (!(o1 instanceof TaskRunner) || !(o2 instanceof TaskRunner)) {
				throw new IllegalArgumentException(
						"TaskRunner can only compare classes of type TaskRunner");
			}

			TaskRunner t1 = (TaskRunner) o1;
			TaskRunner t2 = (TaskRunner) o2;

			Task task1 = t1.getTask();
			Task task2 = t2.getTask();

			if (task1.getPriority() != task2.getPriority()) {
				return task1.getPriority().compareTo(task2.getPriority());
			}
			// if we are here, both are of the same priority

			long p1Time = task1.getTaskExecutionContext().getScheduledTime()
					.getTime();
			long p2Time = task2.getTaskExecutionContext().getScheduledTime()
					.getTime();

			if (p1Time < p2Time) {
				return -1;
			} else if (p2Time < p1Time) {
				return 1;
			}
			return 0;
		}
	};

	protected TaskRunner(Task task) {
		this.task = task;
		// Each runner takes the next value from a shared counter, so a runner created later gets a
		// larger number.
		this.sequenceNumber = seq.getAndIncrement();
	}

	protected boolean cancelTask() {
		return cancelTask(DEFAULT_CANCEL_WAIT_TIME_SECONDS);
	}

	/**
	 * Returns false without cancelling when the run has not started, has already ended, or the
	 * task already has an interrupt signal. Otherwise it cancels the task and waits up to
	 * timeoutSeconds for run() to release the latch, returning true only if that happened within
	 * the time.
	 */
	protected boolean cancelTask(long timeoutSeconds) {
		boolean success = false;
		if (task != null) {
			if (taskRunning == null) {
				return false;
			} else if (taskRunning.getCount() == 0) {
				return false;
			} else if (task.hasInterruptSignal()) {
				return false;
			}

			task.cancel();
			try {
				success = taskRunning.await(timeoutSeconds, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		return success;
	}

	/**
	 * Unlike cancelTask, this passes a localized shutting-down message to the task and returns
	 * without waiting for the run to end.
	 */
	protected void stopTask() {

		if (taskRunning == null) {
			return;
		} else if (taskRunning.getCount() == 0) {
			return;
		}
		task.stop(logger.getMsgString(SHUTTING_DOWN));
		return;
	}

	protected Task getTask() {
		return task;
	}

	protected Long getSequenceNumber() {
		return sequenceNumber;
	}

	protected Thread getThread() {
		return thread;
	}

	protected void setThread(Thread thread) {
		this.thread = thread;
	}

	public void run() {
		// The latch is made here rather than in the constructor, so cancel and stop do nothing
		// before run() has begun.
		taskRunning = new CountDownLatch(1);
		try {
			TaskExecutionContext taskExecutionContext = task
					.getTaskExecutionContext();

			// The signal is taken from the in-memory context because the copy reloaded from
			// persistence is used from here on; the signal is reattached to it after the merge.
			TaskSignal taskSignal = taskExecutionContext.getTaskSignal();

			// Reload the execution context from persistence
			TaskExecutionContext ctx = EntityManagerFacade.findPOJO(
					taskExecutionContext.getClass(),
					taskExecutionContext.getId());

			logger.info(EXECUTING_TASK, ctx.getTaskInstance().getName());

			ctx.setExecutionTime(new Date());
			ctx.setState(TaskState.RUNNING);

			try {
				ctx = EntityManagerFacade.mergePOJO(ctx);
				ctx.setTaskSignal(taskSignal);
				ctx.setRunningTaskData(TaskFacade
						.getTaskExecutionContextDataMap(ctx));
			} catch (PersistenceException e) {
				// If the merge fails, the task still runs with the reloaded context, but without
				// the signal or running data set.
				logger.error(e, "Messages.Main.could-not-save-task-execution-context");
			}

			try {
				task.setTaskExecutionContext(ctx);
				// An InterruptedException ends the run quietly, while any other throwable marks
				// the task as errored; finish() is called in either case.
				task.run();
			} catch (InterruptedException e) {
				// An interrupted task is not treated as an error
			} catch (Throwable e) {
				task.setErrorDuringExecution(true);
				e.printStackTrace();
				logger.error(e, UNEXPECTED_ERROR_EXECUTING_TASK);
			} finally {
				try {
					task.finish();
				} catch (Throwable t) {
					logger.error(t, ERROR_FINISHING_TASK);
				}
			}

		} finally {
			// Completion is reported even if the reload above throws. The latch is counted down
			// last, so a waiting cancelTask returns only after the scheduler has been told.
			try {
				TaskSchedulerWrapper.getInstance().getTaskScheduler()
						.completeTask(task.getTaskExecutionContext());
			} catch (Throwable t) {
				logger.error(t, ERROR_FINISHING_TASK);
			} finally {
				taskRunning.countDown();
			}
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TaskRunner)) {
			return false;
		}
		return this.sequenceNumber == ((TaskRunner) obj).getSequenceNumber();
	}

	/**
	 * Orders only by creation sequence, ignoring priority and scheduled time.
	 */
	public int compareTo(TaskRunner other) {
		return this.getSequenceNumber().compareTo(other.getSequenceNumber());
	}
}
