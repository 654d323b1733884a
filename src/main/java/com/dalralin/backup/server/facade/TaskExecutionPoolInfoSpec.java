/*
 * Serializable snapshot of a TaskExecutionPool's counters and flags. The copying constructor reads
 * each value from the pool once, so later changes in the pool do not show here. The no-argument
 * constructor leaves everything zero or false for the setters to fill. The keep-alive time is kept
 * as a plain number in the unit given by KEEP_ALIVE_TIMEOUT_TIME_UNIT.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.task.scheduler.TaskExecutionPool;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class TaskExecutionPoolInfoSpec implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Unit passed to getKeepAliveTime, so keepAliveTimeout must be read in seconds; a stored 60
	 * means sixty seconds.
	 */
	public static final TimeUnit KEEP_ALIVE_TIMEOUT_TIME_UNIT = TimeUnit.SECONDS;	
	boolean isShutdown;
	boolean isTerminated;
	boolean isTerminating;
	int activeCount;
	long completedTaskCount;
	int corePoolSize;
	int maxPoolSize;
	int poolSize;
	long taskCount;
	long keepAliveTimeout;
	int queueSize;
	int runningListSize;	
	
	public TaskExecutionPoolInfoSpec() { 
		
	}
	
	/**
	 * Each value comes from a separate call on the pool, so the snapshot as a whole is not taken
	 * atomically.
	 */
	public TaskExecutionPoolInfoSpec(TaskExecutionPool taskExecutionPool) {
		setActiveCount(taskExecutionPool.getActiveCount());
		setCompletedTaskCount(taskExecutionPool.getCompletedTaskCount());
		setCorePoolSize(taskExecutionPool.getCorePoolSize());
		setKeepAliveTimeout(taskExecutionPool.getKeepAliveTime(KEEP_ALIVE_TIMEOUT_TIME_UNIT));		
		setMaxPoolSize(taskExecutionPool.getMaximumPoolSize());
		setPoolSize(taskExecutionPool.getPoolSize());
		setQueueSize(taskExecutionPool.getQueueSize());
		setRunningListSize(taskExecutionPool.getRunningListSize());
		setShutdown(taskExecutionPool.isShutdown());
		setTaskCount(taskExecutionPool.getTaskCount());
		setTerminated(taskExecutionPool.isTerminated());
		setTerminating(taskExecutionPool.isTerminating());
	}
	
	public boolean isShutdown() {
		return isShutdown;
	}
	public void setShutdown(boolean isShutdown) {
		this.isShutdown = isShutdown;
	}
	public boolean isTerminated() {
		return isTerminated;
	}
	public void setTerminated(boolean isTerminated) {
		this.isTerminated = isTerminated;
	}
	public boolean isTerminating() {
		return isTerminating;
	}
	public void setTerminating(boolean isTerminating) {
		this.isTerminating = isTerminating;
	}
	public int getActiveCount() {
		return activeCount;
	}
	public void setActiveCount(int activeCount) {
		this.activeCount = activeCount;
	}
	public long getCompletedTaskCount() {
		return completedTaskCount;
	}
	public void setCompletedTaskCount(long completedTaskCount) {
		this.completedTaskCount = completedTaskCount;
	}
	public int getCorePoolSize() {
		return corePoolSize;
	}
	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}
	public int getMaxPoolSize() {
		return maxPoolSize;
	}
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	public int getPoolSize() {
		return poolSize;
	}
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
	public long getTaskCount() {
		return taskCount;
	}
	public void setTaskCount(long taskCount) {
		this.taskCount = taskCount;
	}
	public long getKeepAliveTimeout() {
		return keepAliveTimeout;
	}
	public void setKeepAliveTimeout(long keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	public int getQueueSize() {
		return queueSize;
	}
	
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}
	
	public int getRunningListSize() {
		return runningListSize;
	}
	
	public void setRunningListSize(int runningListSize) {
		this.runningListSize = runningListSize;
	}
	
	/**
	 * Derived rather than stored: true exactly when isShutdown is false, so an instance made with
	 * the no-argument constructor reports started.
	 */
	public boolean isStarted() {
		return !isShutdown;
	}
}
