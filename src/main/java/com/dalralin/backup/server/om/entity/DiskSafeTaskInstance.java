/*
 * A JPA entity that extends AgentTaskInstance with an optional link to a DiskSafePointer. The link
 * is loaded eagerly through the pointer's two-column UUID key.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class DiskSafeTaskInstance extends AgentTaskInstance {
	private static final long serialVersionUID = 1L;

	/**
	 * Optional, so the reference may be null; eager fetching means the pointer arrives with the
	 * task instance.
	 */
	@ManyToOne(optional = true, fetch = FetchType.EAGER)
	@JoinColumns(value = {
			@JoinColumn(name = "diskSafePointerIDLeast", referencedColumnName = "diskSafePointerIDLeast"),
			@JoinColumn(name = "diskSafePointerIDMost", referencedColumnName = "diskSafePointerIDMost") })
	protected DiskSafePointer diskSafePointer;

	public DiskSafeTaskInstance() {
		
	}
	
	public DiskSafeTaskInstance(UUID taskID) {
		super(taskID);
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

}
