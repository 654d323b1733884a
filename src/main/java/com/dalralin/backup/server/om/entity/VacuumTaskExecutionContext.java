/*
 * A TaskExecutionContext subtype stored as its own entity type; it adds no fields or logic. Its
 * constructors only forward to the matching superclass constructors.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class VacuumTaskExecutionContext extends TaskExecutionContext {
    static final long serialVersionUID = 1L;

    public VacuumTaskExecutionContext() {
    }

    public VacuumTaskExecutionContext(UUID id) {
        super(id);
    }

    public VacuumTaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
        super(taskInstance, taskSchedule);
    }


}
