/*
 * Compound key joining a map key to its execution context. toString writes it as the map key, a
 * colon and the context's UUID, and fromString reverses that by loading the context through
 * EntityManagerFacade. Equality and hashing use both parts, and the context contributes through
 * its UUID.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

public class TaskExecutionContextDataID implements Serializable {

	static final long serialVersionUID = 1L;
	protected String mapKey;
	protected TaskExecutionContext taskExecutionContext;

	public TaskExecutionContextDataID() {

	}

	public TaskExecutionContextDataID(TaskExecutionContext executionContext,
			String mapKey) {
		taskExecutionContext = executionContext;
		this.mapKey = mapKey;
	}

	public String getMapKey() {
		return mapKey;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(
			TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public String toString() {
		return mapKey + ":" + taskExecutionContext.getId();
	}

	/**
	 * parts[0] becomes the map key and parts[1] is parsed as the UUID of the context to load. For
	 * example, "vacuumStats:" followed by an id gives key "vacuumStats" and the context found for
	 * that id.
	 */
	public static TaskExecutionContextDataID fromString(String str) {
		String[] parts = str.split(":");
		TaskExecutionContext te = EntityManagerFacade.findPOJO(
				TaskExecutionContext.class,
				UUID.fromString(parts[1]));
		return new TaskExecutionContextDataID(te, parts[0]);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TaskExecutionContextDataID)) {
			return false;
		}
		TaskExecutionContextDataID other = (TaskExecutionContextDataID) obj;
		// Both parts must be non-null; the contexts match when their UUIDs match.
		return (this.mapKey.equals(other.mapKey) && this.taskExecutionContext
				.equals(other.taskExecutionContext));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + mapKey.hashCode();
		result = prime * result + taskExecutionContext.hashCode();
		return result;
	}

}
