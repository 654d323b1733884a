/*
 * Composite key for a merged recovery point, made of a recovery point number and the task
 * execution context it belongs to. The context's key is stored in two join columns. toString and
 * fromString convert the key to and from text of the form number:contextId, and fromString
 * resolves the context through EntityManagerFacade.getReference.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@SuppressWarnings("serial")
public class MergedRecoveryPointID implements Serializable {
	static final long				serialVersionUID	= 1L;
	@Column
	protected Long					recoveryPointID;
	/**
	 * optional=false requires every key to reference a context, and the two join columns carry the
	 * context key's parts under the same column names the context uses.
	 */
	@ManyToOne(optional = false)
	@JoinColumns(value = {
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost") })
	protected TaskExecutionContext	taskExecutionContext;

	public MergedRecoveryPointID() {
		super();
	}

	public MergedRecoveryPointID(TaskExecutionContext taskExecutionContext, Long recoveryPointID) {
		super();
		this.taskExecutionContext = taskExecutionContext;
		this.recoveryPointID = recoveryPointID;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public String toString() {
		return recoveryPointID + ":" + taskExecutionContext.getId();
	}

	/**
	 * Splits on ':' and takes the first segment as the number and the second as the context id, so
	 * "42:X" gives recovery point 42 and context X. A non-numeric first segment throws
	 * NumberFormatException, and input with no colon throws ArrayIndexOutOfBoundsException.
	 */
	public static MergedRecoveryPointID fromString(String s) {
		String[] idStr = s.split(":");
		TaskExecutionContext tec = EntityManagerFacade.getReference(TaskExecutionContext.class, idStr[1]);
		return new MergedRecoveryPointID(tec, new Long(idStr[0]));
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof MergedRecoveryPointID)) {
			return false;
		}
		MergedRecoveryPointID recoveryPointID2 = (MergedRecoveryPointID) o;
		return recoveryPointID.equals(recoveryPointID2.recoveryPointID)
				&& taskExecutionContext.equals(recoveryPointID2.taskExecutionContext);
	}

	/**
	 * Hashes only the recovery point number, which stays consistent with equals because equal keys
	 * have equal numbers. Keys that differ only in their context share a hash.
	 */
	public int hashCode() {
		return recoveryPointID == null ? 0 : recoveryPointID.hashCode();
	}
}
