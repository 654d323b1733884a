/*
 * Runs data-protection-policy, merge-recovery-points and vacuum tasks one at a time per disk safe,
 * using a queue keyed by the disk safe pointer's id. Other disk-safe tasks, and write-locking ones
 * without a pointer, are activated at once. queueTask either activates a context or parks it with
 * a "waiting on disk safe lock" status. notifyComplete must follow each finished task so the next
 * waiting context is popped and activated. cancelTask cancels an active task through its execution
 * pool, or drops a waiting one and records it as cancelled. The shared map is guarded by
 * synchronizing on it, and each queue synchronizes its own methods.
 */
package com.dalralin.backup.server.task.manager;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.BaseDiskSafeTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.task.scheduler.TaskExecutionPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeTaskManager implements TaskManager {
	/**
	 * Keeps the rule that whenever contexts are waiting, activeTask is non-null: queue only
	 * activates when both are empty, and complete pops the next one as soon as the active one
	 * ends.
	 */
	private class DiskSafeTaskQueue {
		private TaskExecutionContext activeTask = null;
		private LinkedList<TaskExecutionContext> taskQueue = new LinkedList<TaskExecutionContext>();

		public DiskSafeTaskQueue() {
		}

		public synchronized TaskExecutionContext getActiveTask() {
			return activeTask;
		}

		public synchronized void queue(TaskExecutionContext ctx) {
			// Activates immediately only when nothing is active and nothing waits. Otherwise it
			// persists a log message and the waiting status, then appends the context at the tail.
			if (taskQueue.isEmpty() && (activeTask == null)) {
				activeTask = ctx;
				TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(activeTask);
			} else {
				try {
					EntityManagerFacade.persistPOJO(TaskFacade.newCONFIGLogMessage(ctx,
							DiskSafeTaskManager.WAITING_ON_DISK_SAFE_LOCK));
					ctx.setRunningStatus(DiskSafeTaskManager.WAITING_ON_DISK_SAFE_LOCK);
					EntityManagerFacade.mergePOJO(ctx);
				} catch (PersistenceException e) {
					DiskSafeTaskManager.logger.error(e, DiskSafeTaskManager.COULD_NOT_PERSIST_LOG_MESSAGE,
							new Object[0]);
				}
				taskQueue.add(ctx);
			}
		}

		public synchronized void complete(TaskExecutionContext ctx) {
			// Completion of any context that is not the active one, such as a repeated call, is
			// ignored, so the queue advances only once per active task.
			if ((activeTask == null) || (!ctx.equals(activeTask))) {
				return;
			}
			activeTask = null;

			// Pops from the head while queue appends at the tail, so waiting tasks start in
			// arrival order.
			if (!taskQueue.isEmpty()) {
				TaskExecutionContext nextTask = getNextTask();
				activeTask = nextTask;
				TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(nextTask);
			}
		}

		public synchronized boolean removeFromQueue(TaskExecutionContext ctx) {
			return taskQueue.remove(ctx);
		}

		/**
		 * Matches by task instance rather than context, so any queued or active execution of the
		 * same instance counts.
		 */
		public synchronized boolean contains(TaskInstance instance) {
			if ((activeTask == null) && (taskQueue.isEmpty())) {
				return false;
			}

			if ((activeTask != null) && (activeTask.getTaskInstance().equals(instance))) {
				return true;
			}

			Iterator<TaskExecutionContext> iterator = taskQueue.iterator();
			while (iterator.hasNext()) {
				TaskExecutionContext ctx = iterator.next();
				if (ctx.getTaskInstance().equals(instance)) {
					return true;
				}
			}

			return false;
		}

		private synchronized TaskExecutionContext getNextTask() {
			if (taskQueue.isEmpty()) {
				return null;
			}
			return taskQueue.pop();
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(DiskSafeTaskManager.class);

	@I18NMessage("Waiting on disk safe lock")
	public static final String WAITING_ON_DISK_SAFE_LOCK = "Messages.Main.waiting-on-disk-safe-lock";

	@I18NMessage("Could not persist log message")
	public static final String COULD_NOT_PERSIST_LOG_MESSAGE = "Messages.Main.could-not-persist-log-message";

	/**
	 * List.contains compares Class objects exactly, so subclasses of these tasks are not treated
	 * as write-locking.
	 */
	private final static List<Class<? extends Task>> WRITE_LOCK_CLASSES = new ArrayList<Class<? extends Task>>();
	static {
		WRITE_LOCK_CLASSES.add(DataProtectionPolicyTask.class);
		WRITE_LOCK_CLASSES.add(MergeRecoveryPointsTask.class);
		WRITE_LOCK_CLASSES.add(VacuumTask.class);
	}

	private static DiskSafeTaskManager instance = null;

	public static synchronized DiskSafeTaskManager getInstance() {
		if (instance == null) {
			instance = new DiskSafeTaskManager();
		}
		return instance;
	}

	/**
	 * Queues are created on first use per disk safe id and are not removed in this class.
	 */
	private final Map<UUID, DiskSafeTaskQueue> taskQueues = new Hashtable<UUID, DiskSafeTaskQueue>();

	private DiskSafeTaskManager() {
	}

	@Override
	public void queueTask(TaskExecutionContext ctx) {
		Class<? extends Task> taskClass = ctx.getTaskClass();
		if (!BaseDiskSafeTask.class.isAssignableFrom(taskClass)) {
			throw new IllegalArgumentException("Task is not a disk safe task");
		}

		// Tasks that do not need the write lock skip the queues entirely.
		if (!WRITE_LOCK_CLASSES.contains(taskClass)) {
			TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(ctx);
			return;
		}

		DiskSafeTaskInstance taskInstance = (DiskSafeTaskInstance) ctx.getTaskInstance();
		DiskSafePointer ptr = taskInstance.getDiskSafePointer();
		if (ptr == null) {
			TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(ctx);
			return;
		}

		DiskSafeTaskQueue taskQueue = null;
		// The check and put happen under the map lock, so two threads cannot create separate
		// queues for one disk safe. queue is called after releasing that lock.
		synchronized (taskQueues) {
			if (!taskQueues.containsKey(ptr.getId())) {
				taskQueues.put(ptr.getId(), new DiskSafeTaskQueue());
			}
			taskQueue = taskQueues.get(ptr.getId());
		}
		taskQueue.queue(ctx);
	}

	@Override
	public void notifyComplete(TaskExecutionContext ctx) {
		// The task class and instance are read from the persisted context found by id, not from
		// the argument.
		TaskExecutionContext storedCTX = EntityManagerFacade.findPOJO(
				TaskExecutionContext.class, ctx.getId());
		Class<? extends Task> taskClass = storedCTX.getTaskClass();
		if (!BaseDiskSafeTask.class.isAssignableFrom(taskClass)) {
			throw new IllegalArgumentException("Task is not a disk safe task");
		}

		DiskSafeTaskInstance taskInstance = (DiskSafeTaskInstance) storedCTX.getTaskInstance();
		// When the context has no linked instance, this falls back to the "taskInstanceDetails"
		// context data.
		if (taskInstance == null) {
			taskInstance = (DiskSafeTaskInstance) TaskFacade.getTaskExecutionContextData(storedCTX,
					"taskInstanceDetails");
		}

		if (taskInstance == null) {
			throw new IllegalStateException("Could not identify task instance for context");
		}

		DiskSafePointer ptr = taskInstance.getDiskSafePointer();

		DiskSafeTaskQueue taskQueue = null;
		synchronized (taskQueues) {
			taskQueue = taskQueues.get(ptr.getId());
		}
		// A disk safe that never had a write-locking task queued has no queue, so completion is a
		// no-op.
		if (taskQueue == null) {
			return;
		}

		taskQueue.complete(storedCTX);
	}

	@Override
	public boolean cancelTask(TaskExecutionContext ctx) {
		Class<? extends Task> taskClass = ctx.getTaskClass();
		if (!BaseDiskSafeTask.class.isAssignableFrom(taskClass)) {
			throw new IllegalArgumentException("Task is not a disk safe task");
		}

		// Non-write-locking tasks are cancelled directly through their execution pool; a missing
		// pool throws.
		if (!WRITE_LOCK_CLASSES.contains(taskClass)) {
			TaskExecutionPool pool = TaskSchedulerWrapper.getInstance().getTaskScheduler()
					.getTaskExecutionPool(ctx);
			if (pool == null) {
				throw new IllegalStateException("No task execution pool for context - " + ctx.getId());
			}
			return pool.cancelTask(ctx);
		}

		DiskSafeTaskInstance taskInstance = (DiskSafeTaskInstance) ctx.getTaskInstance();
		if (taskInstance == null) {
			taskInstance = (DiskSafeTaskInstance) TaskFacade.getTaskExecutionContextData(ctx,
					"taskInstanceDetails");
		}

		if (taskInstance == null) {
			throw new IllegalStateException("Could not identify task instance for context");
		}

		DiskSafePointer ptr = taskInstance.getDiskSafePointer();

		DiskSafeTaskQueue taskQueue = null;
		synchronized (taskQueues) {
			taskQueue = taskQueues.get(ptr.getId());
		}
		if (taskQueue == null) {
			throw new IllegalStateException("No task queue for disk safe - " + ptr.getId());
		}
		if ((taskQueue.getActiveTask() != null) && (taskQueue.getActiveTask().equals(ctx))) {
			TaskExecutionPool pool = TaskSchedulerWrapper.getInstance().getTaskScheduler()
					.getTaskExecutionPool(ctx);
			if (pool == null) {
				throw new IllegalStateException("No task execution pool for context - " + ctx.getId());
			}
			return pool.cancelTask(ctx);
		}
		// For a waiting task, the context is dropped from the queue and marked CANCELLED with the
		// interrupted status. The execution time is filled in if it never started, so both times
		// are set, and an alert is stored. It returns true even if nothing was removed or saving
		// fails.
		taskQueue.removeFromQueue(ctx);
		ctx.setRunningStatus("Errors.Main.task-interrupted");
		ctx.setState(TaskState.CANCELLED);
		if (ctx.getExecutionTime() == null) {
			ctx.setExecutionTime(new Date());
		}
		ctx.setCompletionTime(new Date());
		TaskAlert alert = null;
		alert = TaskFacade.newAlert(ctx, "Errors.Main.task-interrupted");
		try {
			EntityManagerFacade.mergePOJO(ctx);
			alert = EntityManagerFacade.mergePOJO(alert);
			TaskFacade.addAlertLogMessage(alert, TaskFacade.newERRORLogMessage(ctx, "Errors.Main.task-interrupted"));
		} catch (PersistenceException e) {
			logger.error(e, "Messages.Main.could-not-save-alert-to-om", new Object[0]);
		}
		return true;
	}

	@Override
	public boolean contains(TaskInstance instance) {
		// Holds the map lock while taking each queue's lock; queueTask releases the map lock
		// before taking a queue lock, so the two are not held in the opposite order.
		synchronized (taskQueues) {
			for (UUID taskQueueId : taskQueues.keySet()) {
				DiskSafeTaskQueue taskQueue = taskQueues.get(taskQueueId);
				if (taskQueue.contains(instance)) {
					return true;
				}
			}
		}
		return false;
	}
}
