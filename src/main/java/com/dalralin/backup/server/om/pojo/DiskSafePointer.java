/*
 * Holds a disk safe's location, its agent and its open, enabled and deleted flags in memory. The
 * stored path counts from the volume's path when a volume is set and stands alone otherwise;
 * getFullDiskSafePath and getDiskSafeFile resolve it. Identity is a UUID made at construction when
 * none is given.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;

/**
 * Where a disk safe lives, the agent it belongs to and whether it is open.
 */
public class DiskSafePointer implements IPOJO<com.dalralin.backup.server.om.entity.DiskSafePointer, UUID, UUID> {
	static final long serialVersionUID = 1L;

	protected UUID id;
	protected Agent agent;
	protected Volume volume;
	protected String diskSafePath;
	/**
	 * A new pointer starts open, enabled and not deleted.
	 */
	protected Boolean open = true;
	protected Boolean enabled = true;
	protected String description;
	protected Boolean deleted = false;

	public DiskSafePointer() {
		this(null);
	}

	public DiskSafePointer(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	public String getDiskSafePath() {
		return diskSafePath;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	/**
	 * The disk safe path, under the volume's path when the disk safe is on a volume.
	 */
	public String getFullDiskSafePath() {
		// With no volume the stored path is used as it is, so it must then be a full path.
		if (volume == null) {
			return diskSafePath;
		}
		// Joins the two paths with java.io.File: a volume path "/data" and a disk safe path
		// "safe1" give "/data/safe1" on a system whose separator is "/".
		return new File(volume.getVolumePath(), diskSafePath).getPath();
	}

	/**
	 * Builds a new File on each call from the full path, so a later change to the volume or path
	 * shows up in the next result.
	 */
	public File getDiskSafeFile() {
		return new File(getFullDiskSafePath());
	}

	/**
	 * Returns the same Boolean as getOpen.
	 */
	public Boolean isOpen() {
		return getOpen();
	}

	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Two pointers with the same id are equal even if their paths or flags differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj instanceof DiskSafePointer == false) {
			return false;
		}
		return id.equals(((DiskSafePointer) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
