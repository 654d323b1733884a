/*
 * A task execution context entity for bare-metal restores that adds no fields or behaviour; each
 * constructor passes its arguments straight to TaskExecutionContext.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class BareMetalRestoreTaskExecutionContext extends TaskExecutionContext {

	static final long serialVersionUID = 1L;

	public BareMetalRestoreTaskExecutionContext() {
		super();
	}

	public BareMetalRestoreTaskExecutionContext(UUID key) {
		super(key);
	}

	public BareMetalRestoreTaskExecutionContext(TaskInstance instance, TaskSchedule schedule) {
		super(instance, schedule);
	}

}
