/*
 * Records the result of restoring one database within a task run, keyed by RestoredDatabasePK,
 * which pairs the execution context with the database name. Besides two success flags, it links an
 * optional alert and a list of error log messages through join tables keyed by the same three
 * columns as its primary key. The context and name accessors read and write the embedded key
 * directly, and equality and hashing also defer to that key.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class RestoredDatabase implements BaseEntity<RestoredDatabasePK> {
	static final long						serialVersionUID	= 1L;
	@EmbeddedId
	protected RestoredDatabasePK			id;
	/**
	 * The join table RESTOREDDATABASE_TASKALERT is keyed by this entity's three key columns, which
	 * are marked non-insertable and non-updatable. Only the taskAlertID column is insertable.
	 */
	@ManyToOne
	@JoinTable(name = "RESTOREDDATABASE_TASKALERT", joinColumns = { @JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast", insertable = false, updatable = false), @JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost", insertable = false, updatable = false), @JoinColumn(name = "databaseName", referencedColumnName = "databaseName", insertable = false, updatable = false) },
	inverseJoinColumns = @JoinColumn(name = "taskAlertID", referencedColumnName = "id", insertable = true, updatable = false))
	protected TaskAlert						alert				= null;
	/**
	 * Every join column here, including taskLogMessageID, is marked insertable=false and
	 * updatable=false, unlike the alert mapping.
	 */
	@OneToMany
	@JoinTable(joinColumns = { @JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast", insertable = false, updatable = false), @JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost", insertable = false, updatable = false), @JoinColumn(name = "databaseName", referencedColumnName = "databaseName", insertable = false, updatable = false) },
	inverseJoinColumns = @JoinColumn(name = "taskLogMessageID", referencedColumnName = "id", insertable = false, updatable = false))
	protected Collection<TaskLogMessage>	errorLogMessages	= new ArrayList<TaskLogMessage>();
	/**
	 * Both success flags stay null until they are set, so null means no result has been recorded
	 * yet.
	 */
	@Column
	protected Boolean						successful;
	@Column
	protected Boolean						allChildrenSuccessful;

	/**
	 * Builds a key whose context and name are null, so that the delegating accessors below have an
	 * id to act on.
	 */
	public RestoredDatabase() {
		this(null, null);
	}

	public RestoredDatabase(TaskExecutionContext taskExecutionContext, String databaseName) {
		super();
		// Every constructor creates the key object, which the context and name getters and setters
		// rely on.
		this.id = new RestoredDatabasePK(taskExecutionContext, databaseName);
	}

	public RestoredDatabasePK getId() {
		return id;
	}

	public void setId(RestoredDatabasePK id) {
		this.id = id;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return this.id.getTaskExecutionContext();
	}

	/**
	 * Changes the key in place, and the hash code changes with it, so do not call this or
	 * setDatabaseName while the entity sits in a hash-based collection.
	 */
	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.id.setTaskExecutionContext(taskExecutionContext);
	}

	public String getDatabaseName() {
		return id.getDatabaseName();
	}

	public void setDatabaseName(String dbName) {
		this.id.setDatabaseName(dbName);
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

	public Boolean getAllChildrenSuccessful() {
		return allChildrenSuccessful;
	}

	public void setAllChildrenSuccessful(Boolean allChildrenSuccessful) {
		this.allChildrenSuccessful = allChildrenSuccessful;
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Only the keys are compared; the success flags, the alert and the messages play no part.
		if (o instanceof RestoredDatabase) {
			RestoredDatabasePK id2 = ((RestoredDatabase) o).getId();
			return this.id.equals(id2);
		}
		return false;
	}

	/**
	 * Delegates to RestoredDatabasePK, which hashes the database name and the context together.
	 */
	public int hashCode() {
		return this.id.hashCode();
	}
}
