/*
 * A JPA entity subclass of RestoreFilesTaskExecutionContext that adds no state; each constructor
 * passes straight to the matching parent constructor.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class DatabaseRestoreTaskExecutionContext extends RestoreFilesTaskExecutionContext {
	static final long serialVersionUID = 1L;

	public DatabaseRestoreTaskExecutionContext() {
		super();
	}

	public DatabaseRestoreTaskExecutionContext(UUID id) {
		super(id);
	}

	public DatabaseRestoreTaskExecutionContext(TaskInstance instance, TaskSchedule schedule) {
		super(instance, schedule);
	}

}
