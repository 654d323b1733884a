/*
 * Records which task execution context a run of the e-mail task belongs to and when it started.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.Date;

public class EmailStats implements Serializable {

	static final long serialVersionUID = 1L;
	protected UUID taskCTXId = null;
	protected Date startTime = null;

	/**
	 * The context id is fixed here, as there is no setter; startTime stays null until setStartTime
	 * is called.
	 */
	public EmailStats(final UUID taskCTXId) {
		this.taskCTXId = taskCTXId;
	}

	public UUID getTaskExecutionContextID() {
		return taskCTXId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(final Date startTime) {
		this.startTime = startTime;
	}
}
