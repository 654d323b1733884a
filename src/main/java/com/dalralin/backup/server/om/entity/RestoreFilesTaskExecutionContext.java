/*
 * A persisted task execution context subtype for restore-files runs that adds no state beyond
 * TaskExecutionContext. Each constructor forwards its arguments unchanged.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class RestoreFilesTaskExecutionContext extends TaskExecutionContext {
	static final long				serialVersionUID	= 1L;
	
	public RestoreFilesTaskExecutionContext() {
		super();
	}

	public RestoreFilesTaskExecutionContext(UUID id) {
		super(id);
	}

	public RestoreFilesTaskExecutionContext(TaskInstance task, TaskSchedule taskSchedule) {
		super(task, taskSchedule);
	}
}
