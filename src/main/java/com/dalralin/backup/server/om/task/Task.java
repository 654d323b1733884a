package com.dalralin.backup.server.om.task;

import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.Serializable;

/**
 * A job the task scheduler runs on a pool thread with its execution context.
 */
public interface Task extends Serializable {

	public void run() throws InterruptedException;

	public TaskExecutionContext getTaskExecutionContext();

	public void setTaskExecutionContext(TaskExecutionContext ctx);

	public Boolean hasInterruptSignal();

	public void cancel();

	public void kill(String message);

	public void stop(String message);

	public Integer getPriority();

	public void finish();

	public boolean isErrorDuringExecution();

	public void setErrorDuringExecution(boolean errorDuringExecution);
}
