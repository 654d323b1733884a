/*
 * A JPA entity subclass of TaskExecutionContext that adds no state; each constructor defers to the
 * matching parent constructor.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class EmailTaskExecutionContext extends TaskExecutionContext{
	static final long serialVersionUID = 1L;

	public EmailTaskExecutionContext() {
		super();
	}

	public EmailTaskExecutionContext(UUID id) {
		super(id);
	}

	public EmailTaskExecutionContext(TaskInstance instance,
			TaskSchedule schedule) {
		super(instance, schedule);
	}


}
