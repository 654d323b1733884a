/*
 * Runs TaskRunner jobs on a fixed-size thread pool whose waiting queue is ordered by
 * TaskRunner.priorityComparator, and lets callers find, cancel or stop those jobs by execution
 * context or task instance. beforeExecute and afterExecute keep runningTasks in step with the
 * worker threads. Lookups therefore combine queued runners, taken from the queue, with started
 * ones, taken from that list. A queued runner is cancelled by pulling it from the queue and
 * recording the cancel here; a started runner is asked to cancel and is waited on.
 */
package com.dalralin.backup.server.task.scheduler;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.task.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

/**
 * Common Thread Pool which runs a list of TaskRunner
 * 
 */
public class TaskExecutionPool extends ThreadPoolExecutor {

	private static final Logger logger = LoggerFactory
			.getLogger(TaskExecutionPool.class);

	/**
	 * Idle workers end after this many seconds without work, core threads included, because
	 * allowCoreThreadTimeOut is set in the constructor.
	 */
	public static final long IDLE_THREAD_KEEP_ALIVE_SECONDS = 300;

	/**
	 * List of currently running tasks
	 */
	protected List<TaskRunner> runningTasks = new Vector<TaskRunner>();

	private TaskExecutionPool(Integer numberOfThreads,
			PriorityBlockingQueue<Runnable> queue) {

		// Core and maximum sizes are both numberOfThreads, and the priority queue is unbounded, so
		// extra work waits in the queue instead of adding threads.
		super(numberOfThreads, numberOfThreads,
				IDLE_THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, queue);

		this.allowCoreThreadTimeOut(true);
	}

	/**
	 * Returns a list of all queued / running TaskRunner
	 * 
	 * @return the queued and running task runners
	 */

	private List<TaskRunner> getAllTaskRunners() {
		// Queued runners are listed first, then started ones not already present. Both sources are
		// copied to arrays before the loops. A runner can move from the queue to a worker between
		// the two copies and appear in both; equals, which compares sequence numbers, drops that
		// duplicate.
		List<TaskRunner> taskRunners = new ArrayList<TaskRunner>();
		Runnable[] queuedTasks = this.getQueue().toArray(new Runnable[0]);
		TaskRunner[] currentlyRuningTasks = this.runningTasks
				.toArray(new TaskRunner[0]);

		for (Runnable queuedTask : queuedTasks) {
			// Every queued item must be a TaskRunner. A runner handed in through submit would be
			// wrapped in a FutureTask and fail this cast, so runners must go in through execute.
			taskRunners.add((TaskRunner) queuedTask);
		}

		for (TaskRunner taskRunner : currentlyRuningTasks) {
			if (!taskRunners.contains(taskRunner)) {
				taskRunners.add(taskRunner);
			}
		}

		return taskRunners;
	}

	@Override
	protected void beforeExecute(Thread thread, Runnable task) {
		if (task != null) {
			if (!(task instanceof TaskRunner)) {
				throw new IllegalArgumentException(
						"beforeExecute excepts classes of type TaskRunner");
			}

			// Set the threadName
			TaskRunner taskRunner = (TaskRunner) task;
			// afterExecute reads this thread back to rename it once the runner ends.
			taskRunner.setThread(thread);
			runningTasks.add(taskRunner);

			// Worker threads take the running task's class name while busy and are renamed
			// TaskExecutionPool-Idle in afterExecute.
			thread.setName(taskRunner.getTask().getClass().getSimpleName());

		}
		super.beforeExecute(thread, task);
	}

	@Override
	protected void afterExecute(Runnable task, Throwable t) {
		if (task != null) {
			if (!(task instanceof TaskRunner)) {
				throw new IllegalArgumentException(
						"beforeExecute excepts classes of type TaskRunner");
			}
			// Removal matches by TaskRunner.equals, that is, by sequence number.
			runningTasks.remove(task);

			Thread thread = ((TaskRunner) task).getThread();
			thread.setName("TaskExecutionPool-Idle");

		}
		super.afterExecute(task, t);
	}

	@Override
	public List<Runnable> shutdownNow() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Unlike the library's shutdownNow, this does not interrupt worker threads. New work is
		// refused, the queue is drained into the returned list, and each started runner gets
		// stopTask, which does not wait for it to end.
		super.shutdown();
		getQueue().drainTo(tasks);

		TaskRunner[] currentlyRunningTasks = this.runningTasks
				.toArray(new TaskRunner[0]);
		for (TaskRunner taskRunner : currentlyRunningTasks) {
			if (taskRunner != null) {
				taskRunner.stopTask();
			}
		}
		return tasks;
	}

	/**
	 * @param taskExecutionContext
	 * @return the queued or running task with the given context, or null
	 */
	public Task getTask(TaskExecutionContext taskExecutionContext) {
		// Contexts are matched with equals, and runners whose task or context is null are skipped.
		// The first match in queue-then-running order is returned.
		List<TaskRunner> taskRunners = this.getAllTaskRunners();

		for (TaskRunner tr : taskRunners) {
			if (tr.getTask() != null) {
				if (tr.getTask().getTaskExecutionContext() != null) {
					TaskExecutionContext ctx = tr.getTask()
							.getTaskExecutionContext();
					if (ctx.equals(taskExecutionContext)) {
						return tr.getTask();
					}
				}
			}
		}

		return null;
	}

	public Task getTaskByInstance(TaskInstance taskInstance) {
		List<TaskRunner> taskRunners = this.getAllTaskRunners();
		for (TaskRunner tr : taskRunners) {
			if (tr.getTask() != null) {
				if (tr.getTask().getTaskExecutionContext() != null) {
					TaskExecutionContext ctx = tr.getTask()
							.getTaskExecutionContext();
					TaskInstance ti = null;

					if (ctx.getTaskInstance() != null) {
						ti = ctx.getTaskInstance();
					} else {
						// When the context holds no TaskInstance, the one stored in its context
						// data under taskInstanceDetails is compared instead.
						ti = (TaskInstance) TaskFacade
								.getTaskExecutionContextData(ctx,
										"taskInstanceDetails");
					}
					if (ti != null) {
						if (ti.equals(taskInstance)) {
							return tr.getTask();
						}
					}
				}
			}
		}

		return null;
	}

	public boolean contains(TaskExecutionContext taskExecutionContext) {
		if (getTask(taskExecutionContext) == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean containsInstance(TaskInstance taskInstance) {
		if (getTaskByInstance(taskInstance) == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean cancelTask(TaskExecutionContext taskExecutionContext) {
		List<TaskRunner> tasks = this.getAllTaskRunners();
		for (TaskRunner runner : tasks) {
			if (runner.getTask() != null) {
				if (runner.getTask().getTaskExecutionContext() != null) {
					if (runner.getTask().getTaskExecutionContext()
							.equals(taskExecutionContext)) {
						// remove returns true only while the runner is still queued. In that case
						// run never started, so it will neither mark the context nor report
						// completion on its own.
						if (this.remove(runner)) {
							// never started: record the cancel and release it as TaskRunner.run would
							TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, taskExecutionContext.getId());
							ctx.setRunningStatus("Errors.Main.task-interrupted");
							ctx.setState(TaskState.CANCELLED);
							ctx.setExecutionTime(new Date());
							ctx.setCompletionTime(new Date());
							try {
								// A failed merge is only logged. completeTask still receives the
								// reloaded context, with the cancelled state set in memory.
								ctx = EntityManagerFacade.mergePOJO(ctx);
							} catch (PersistenceException e) {
								logger.error(e, "Messages.Main.could-not-save-task-execution-context");
							}
							TaskSchedulerWrapper.getInstance().getTaskScheduler().completeTask(ctx);
							return true;
						}
						// A started runner is asked to cancel, and the call waits up to
						// DEFAULT_CANCEL_WAIT_TIME_SECONDS for it to end. It returns false if the
						// runner has already finished or is already signalled. Only the first
						// matching runner is handled.
						return runner.cancelTask();
					}
				}
			}
		}
		return false;

	}

	public static TaskExecutionPool createPool(Integer numberOfThreads) {
		// The initial capacity of 5 only sizes the first backing array, since the queue is
		// unbounded.
		PriorityBlockingQueue<Runnable> priorityQueue = new PriorityBlockingQueue<Runnable>(
				5, TaskRunner.priorityComparator);

		return new TaskExecutionPool(numberOfThreads,
				priorityQueue);
	}

	public int getQueueSize() {
		return this.getQueue().size();
	}

	public int getRunningListSize() {
		return this.runningTasks.size();
	}

	public int getThreadCount() {
		// setThreadCount keeps the core and maximum sizes equal, so the maximum stands for both.
		return this.getMaximumPoolSize();
	}

	public void setThreadCount(int threadCount) {
		// The order matters because ThreadPoolExecutor rejects a maximum below the core size. When
		// growing from 2 to 4, the maximum becomes 4 before the core is raised. When shrinking
		// from 4 to 2, the core drops to 2 before the maximum.
		if (threadCount > this.getMaximumPoolSize())
			this.setMaximumPoolSize(threadCount);
		this.setCorePoolSize(threadCount);
		this.setMaximumPoolSize(threadCount);
	}
}
