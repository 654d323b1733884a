/*
 * Lists the states a task can be in; each constant carries a label identical to its own name.
 */
package com.dalralin.backup.server.om.entity;

public enum TaskState {
    FINISHED("FINISHED"),
    RUNNING("RUNNING"),
    QUEUED("QUEUED"),
    CANCELLED("CANCELLED"),
    ERROR("ERROR"),
    DUPLICATE("DUPLICATE");

    private String label;

    private TaskState(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
