/*
 * Holds one key/value entry of data for a task instance, with a Long id and a map key. It
 * overrides neither equals nor hashCode, so two entries are equal only when they are the same
 * object.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;

public class TaskInstanceData
		implements
		IPOJO<com.dalralin.backup.server.om.entity.TaskInstanceData, Long, Long>,
		TaskData {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String mapKey;
	private TaskInstance taskInstance;
	private Serializable data;

	private TaskInstanceData() {

	}

	public TaskInstanceData(Long id) {
		this.id = id;
	}

	/**
	 * Leaves id null; it is set later through setId or the Long constructor.
	 */
	public TaskInstanceData(TaskInstance taskInstance, String mapKey,
			Serializable data) {
		this();
		this.taskInstance = taskInstance;
		this.mapKey = mapKey;
		this.data = data;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public String getMapKey() {
		return mapKey;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

}
