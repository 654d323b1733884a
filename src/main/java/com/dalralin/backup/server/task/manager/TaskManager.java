/*
 * Declares the operations a task manager offers: queueing a context, being told one completed,
 * cancelling one with a success flag, and checking whether a task instance is held.
 */
package com.dalralin.backup.server.task.manager;

import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;

public abstract interface TaskManager {
	public abstract void queueTask(TaskExecutionContext ctx);

	public abstract void notifyComplete(TaskExecutionContext ctx);

	public abstract boolean cancelTask(TaskExecutionContext ctx);

	public abstract boolean contains(TaskInstance instance);
}
