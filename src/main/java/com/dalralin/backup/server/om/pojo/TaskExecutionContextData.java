/*
 * Holds one key/value entry of running data for an execution context, identified by a compound id
 * made of the context and a map key. The map key and context accessors read and write through that
 * id, so they need it set. equals and hashCode cover both the id and the data, so two entries with
 * the same key but different data are unequal.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;

public class TaskExecutionContextData
		implements
		IPOJO<com.dalralin.backup.server.om.entity.TaskExecutionContextData, com.dalralin.backup.server.om.entity.TaskExecutionContextDataID, TaskExecutionContextDataID>,
		TaskData {

	private static final long serialVersionUID = 1L;
	protected TaskExecutionContextDataID id;
	private Serializable data;

	/**
	 * Leaves id null; only this class's own constructors can call it.
	 */
	private TaskExecutionContextData() {

	}

	public TaskExecutionContextData(TaskExecutionContext executionContext,
			String mapKey, Serializable data) {
		this();
		id = new TaskExecutionContextDataID(executionContext, mapKey);
		this.data = data;
	}

	public TaskExecutionContextData(TaskExecutionContextDataID id) {
		this.id = id;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	/**
	 * Delegates to the id, so it needs a non-null id, which the one-argument constructor does not
	 * ensure.
	 */
	public String getMapKey() {
		return this.id.getMapKey();
	}

	public void setMapKey(String mapKey) {
		this.id.setMapKey(mapKey);
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return this.id.getTaskExecutionContext();
	}

	public void setTaskExecutionContext(
			TaskExecutionContext taskExecutionContext) {
		this.id.setTaskExecutionContext(taskExecutionContext);
	}

	public TaskExecutionContextDataID getId() {
		return id;
	}

	public void setId(TaskExecutionContextDataID id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TaskExecutionContextData)) {
			return false;
		}
		TaskExecutionContextData other = (TaskExecutionContextData) obj;
		// The data is compared with null treated as equal only to null; the id must be non-null.
		return (this.id.equals(other.id) && (this.data == null ? other.data == null
				: this.data.equals(other.data)));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id.hashCode();
		result = prime * result + ((data == null) ? 0 : data.hashCode());	
    	return result;
	}
}
