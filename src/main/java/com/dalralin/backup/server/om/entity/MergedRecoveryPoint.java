/*
 * Persists the outcome of one recovery point within a task run, keyed by a composite
 * MergedRecoveryPointID that pairs the owning task execution context with a recovery point number.
 * The constructors build that key from the two parts, optionally adding a creation time. Equality
 * and hashing both go through the key, so two instances compare equal exactly when their ids do.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.hibernate.annotations.Index;

@Entity
public class MergedRecoveryPoint implements java.io.Serializable, BaseEntity<MergedRecoveryPointID> {
	static final long					serialVersionUID	= 1L;
	/**
	 * The no-argument constructor leaves this key null until setId is called.
	 */
	@EmbeddedId
	protected MergedRecoveryPointID	id;
	@Column
	@Index(name = "CREATEDONTIMESTAMPINDEX")
	protected Date						createdOnTimestamp;

	/**
	 * Any Serializable object may be stored here, and it is written as a nullable large binary
	 * column.
	 */
	@Lob
	@Column(nullable = true, columnDefinition = "BLOB(2147483647)")
	private Serializable					stats;	// Stats Serialized

	/**
	 * Nullable and indexed, so rows can be looked up by state even before a state has been
	 * assigned.
	 */
	@Column(nullable = true)
	@Index(name = "STATEINDEX")
	protected MergedRecoveryPointState	state;

	public MergedRecoveryPoint() {
		super();
	}

	public MergedRecoveryPoint(MergedRecoveryPointID id) {
		this();
		this.id = id;
	}

	public MergedRecoveryPoint(TaskExecutionContext context, Long recoveryPointID) {
		this();
		this.id = new MergedRecoveryPointID(context, recoveryPointID);
	}

	public MergedRecoveryPoint(TaskExecutionContext context, Long recoveryPointID, Date createdOnTimestamp) {
		this(context, recoveryPointID);
		this.createdOnTimestamp = createdOnTimestamp;
	}

	public MergedRecoveryPointID getId() {
		return id;
	}

	public void setId(MergedRecoveryPointID id) {
		this.id = id;
	}

	public Date getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public void setCreatedOnTimestamp(Date createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}

	public Serializable getStats() {
		return stats;
	}

	public void setStats(Serializable stats) {
		this.stats = stats;
	}

	public MergedRecoveryPointState getState() {
		return state;
	}

	public void setState(MergedRecoveryPointState state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Timestamp, stats and state play no part in equality; only the ids are compared.
		if (o instanceof MergedRecoveryPoint) {
			MergedRecoveryPointID thatID = ((MergedRecoveryPoint) o).getId();
			return id.equals(thatID);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, and otherwise the key's own hash is used, so equal ids give equal
		// hashes.
		return id == null ? 0 : id.hashCode();
	}
}
