/*
 * Records the restore of one stored procedure, keyed by RestoredStoredProcedurePK, which combines
 * a RestoredDatabase with the procedure name. It keeps the procedure text and a success flag. Like
 * RestoredDatabase, it links an optional alert and error log messages through join tables keyed by
 * four columns. All constructors funnel into the three-argument one, and the accessors for the
 * database and the name read and write the embedded key.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class RestoredStoredProcedure implements BaseEntity<RestoredStoredProcedurePK>, Serializable {
	static final long						serialVersionUID	= 1L;
	@EmbeddedId
	protected RestoredStoredProcedurePK	id;
	/**
	 * Stored as a large character column named STOREDPROCEDUREPROCEDURE and declared NOT NULL, so
	 * a null procedure is rejected by the column definition when the row is written.
	 */
	@Lob
	@Column(columnDefinition = "CLOB(2147483647) NOT NULL DEFAULT ''", name = "STOREDPROCEDUREPROCEDURE")
	protected String					procedure;
	/**
	 * Defaults to true, unlike RestoredDatabase, whose flags start out null.
	 */
	@Column
	protected Boolean					successful			= true;
	/**
	 * The join columns refer to this entity's restoredDatabase_-prefixed key columns plus
	 * storedProcedureName, and only taskAlertID is insertable.
	 */
	@ManyToOne
	@JoinTable(name = "RESTOREDSTOREDPROCEDURE_TASKALERT", joinColumns = { @JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "restoredDatabase_taskExecutionContextIDLeast", insertable = false, updatable = false), @JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "restoredDatabase_taskExecutionContextIDMost", insertable = false, updatable = false), @JoinColumn(name = "databaseName", referencedColumnName = "restoredDatabase_databaseName", insertable = false, updatable = false), @JoinColumn(name = "storedProcedureName", referencedColumnName = "storedProcedureName", insertable = false, updatable = false) },
	inverseJoinColumns = @JoinColumn(name = "taskAlertID", referencedColumnName = "id", insertable = true, updatable = false))
	protected TaskAlert					alert;
	/**
	 * Uses the same four-column key as the alert mapping, with every column, including
	 * taskLogMessageID, marked non-insertable and non-updatable.
	 */
	@OneToMany
	@JoinTable(joinColumns = { @JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "restoredDatabase_taskExecutionContextIDLeast", insertable = false, updatable = false), @JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "restoredDatabase_taskExecutionContextIDMost", insertable = false, updatable = false), @JoinColumn(name = "databaseName", referencedColumnName = "restoredDatabase_databaseName", insertable = false, updatable = false), @JoinColumn(name = "storedProcedureName", referencedColumnName = "storedProcedureName", insertable = false, updatable = false) },
	inverseJoinColumns = @JoinColumn(name = "taskLogMessageID", referencedColumnName = "id", insertable = false, updatable = false))
	protected Collection<TaskLogMessage>	errorLogMessages	= new ArrayList<TaskLogMessage>();

	/**
	 * Leaves the database, name and text null, although the key object itself is still created.
	 */
	public RestoredStoredProcedure() {
		this(null);
	}

	/**
	 * Constructors that take no RestoredDatabase leave that part of the key null, to be filled in
	 * later through setRestoredDatabase.
	 */
	public RestoredStoredProcedure(String storedProcedureName) {
		this(null, storedProcedureName, null);
	}

	public RestoredStoredProcedure(String storedProcedureName, String procedure) {
		this(null, storedProcedureName, procedure);
	}

	public RestoredStoredProcedure(RestoredDatabase restoredDatabase, String storedProcedureName) {
		this(restoredDatabase, storedProcedureName, null);
	}

	/**
	 * Every other constructor ends here, so this is the one place where the key is built and the
	 * procedure text is assigned.
	 */
	public RestoredStoredProcedure(RestoredDatabase restoredDatabase, String storedProcedureName, String procedure) {
		super();
		this.id = new RestoredStoredProcedurePK(restoredDatabase, storedProcedureName);
		this.procedure = procedure;
	}

	public RestoredStoredProcedurePK getId() {
		return id;
	}

	public void setId(RestoredStoredProcedurePK id) {
		this.id = id;
	}

	/**
	 * Returns the database part of the embedded key, not a field of this entity.
	 */
	public RestoredDatabase getRestoredDatbase() {
		return id.getRestoredDatabase();
	}

	/**
	 * Changes the key in place rather than replacing it, so this entity's identity shifts with it.
	 */
	public void setRestoredDatabase(RestoredDatabase restoredDatabase) {
		id.setRestoredDatabase(restoredDatabase);
	}

	public String getStoredProcedureName() {
		return id.getStoredProcedureName();
	}

	public void setStoredProcedureName(String storedProcedureName) {
		this.id.setStoredProcedureName(storedProcedureName);
	}

	public String getProcedure() {
		return procedure;
	}

	public void setProcedure(String procedure) {
		this.procedure = procedure;
	}

	public TaskAlert getAlert() {
		return alert;
	}

	public void setAlert(TaskAlert alert) {
		this.alert = alert;
	}

	public Collection<TaskLogMessage> getErrorLogMessages() {
		return errorLogMessages;
	}

	public void setErrorLogMessages(Collection<TaskLogMessage> errorLogMessages) {
		this.errorLogMessages = errorLogMessages;
	}

	public Boolean getSuccessful() {
		return successful;
	}

	public void setSuccessful(Boolean successful) {
		this.successful = successful;
	}

	/**
	 * Equality depends only on the key, so the procedure text, success flag, alert and messages
	 * are ignored.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof RestoredStoredProcedure) {
			RestoredStoredProcedurePK id2 = ((RestoredStoredProcedure) o).getId();
			return this.id.equals(id2);
		}
		return false;
	}
}
