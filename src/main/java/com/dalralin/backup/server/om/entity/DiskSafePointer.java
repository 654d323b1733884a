/*
 * A JPA entity that points at a disk safe by path, tied optionally to an agent and a volume, with
 * open, enabled and deleted flags. Its identity is a UUID stored in two columns, created at random
 * when none is given. Equality and hashing use that id alone.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * One agent cannot hold two pointers with the same description, and one volume cannot hold two
 * with the same path.
 */
@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "agentIDLeast", "agentIDMost", "DESCRIPTION" }),
		@UniqueConstraint(columnNames = { "volumeIDLeast", "volumeIDMost", "DISKSAFEPATH" }) })
public class DiskSafePointer implements BaseEntity<UUID>, Serializable {

	static final long serialVersionUID = 1L;

	// The UUID's two halves map to their own columns, which DiskSafeTaskInstance joins on.
	@EmbeddedId
	@AttributeOverrides({ @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "diskSafePointerIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "diskSafePointerIDMost")) })
	protected UUID id;

	@ManyToOne(optional = true)
	@JoinColumns(value = {
			@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true, updatable = true),
			@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true, updatable = true) })
	protected Agent agent;

	@ManyToOne(optional = true)
	@JoinColumns(value = {
			@JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast", nullable = true, updatable = true),
			@JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost", nullable = true, updatable = true) })
	protected Volume volume;

	@Column(nullable = false)
	protected String diskSafePath;

	@Column(nullable = false, name = "isOpen")
	protected Boolean open = true;

	@Column(nullable = false)
	protected Boolean enabled = true;

	@Column(nullable = false, length = 32672)
	protected String description;

	@Column(nullable = false)
	protected Boolean deleted = false;

	// Delegates with null so a fresh random id is assigned.
	public DiskSafePointer() {
		this(null);
	}

	public DiskSafePointer(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	@Override
	public UUID getId() {
		return id;
	}

	// The id must stay non-null, since equals and hashCode call it directly.
	public void setId(UUID id) {
		this.id = id;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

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

	public String getDiskSafePath() {
		return diskSafePath;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public Boolean isDeleted() {
		return deleted;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	// True whenever a volume is attached, whether or not an agent is also set.
	public Boolean usingVolume() {
		return this.volume != null;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares ids only, so two instances with the same id are equal even if their other
		// fields differ.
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
