/*
 * A persisted task execution context subtype for policy runs that adds no fields. Its three
 * constructors only pass their arguments on to TaskExecutionContext.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class PolicyTaskExecutionContext extends TaskExecutionContext {
	static final long serialVersionUID = 1L;

	public PolicyTaskExecutionContext() {
		super();
	}

	public PolicyTaskExecutionContext(UUID id) {
		super(id);
	}

	public PolicyTaskExecutionContext(TaskInstance task, TaskSchedule taskSchedule) {
		super(task, taskSchedule);
	}
}
