/*
 * Serializable bundle of three pool snapshots, one each for policy, restore and generic tasks;
 * each stays null until its setter is called, and nothing ties the three together beyond this
 * grouping.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

public class TaskSchedulerInfoSpec implements Serializable {	
	private static final long serialVersionUID = 1L;
	TaskExecutionPoolInfoSpec policyPool;
	TaskExecutionPoolInfoSpec restorePool;
	TaskExecutionPoolInfoSpec genericPool;
	
	public TaskExecutionPoolInfoSpec getPolicyPool() {
		return policyPool;
	}
	public void setPolicyPool(TaskExecutionPoolInfoSpec policyPool) {
		this.policyPool = policyPool;
	}
	public TaskExecutionPoolInfoSpec getRestorePool() {
		return restorePool;
	}
	public void setRestorePool(TaskExecutionPoolInfoSpec restorePool) {
		this.restorePool = restorePool;
	}
	public TaskExecutionPoolInfoSpec getGenericPool() {
		return genericPool;
	}
	public void setGenericPool(TaskExecutionPoolInfoSpec genericPool) {
		this.genericPool = genericPool;
	}
}
