/*
 * Composite key for a restored database, made of the owning task execution context (stored in two
 * join columns) and the database name. Its text form is name:contextId, which toString produces
 * and fromString parses back, loading the context with EntityManagerFacade.find.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Embeddable
public class RestoredDatabasePK implements Serializable {
	static final long			serialVersionUID	= 1L;
	/**
	 * The two join columns carry the context key's parts under the same names the context uses,
	 * and RestoredDatabase's join tables reuse these names.
	 */
	@ManyToOne
	@JoinColumns(value = {
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost") })
	protected TaskExecutionContext	taskExecutionContext;
	@Column
	protected String				databaseName;

	public RestoredDatabasePK() {
		super();
	}

	public RestoredDatabasePK(TaskExecutionContext taskExecutionContext, String databaseName) {
		super();
		this.taskExecutionContext = taskExecutionContext;
		this.databaseName = databaseName;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String toString() {
		return databaseName + ":" + taskExecutionContext.getId();
	}

	/**
	 * idStr[0] becomes the name and idStr[1] becomes the context id, so "master:X" yields the name
	 * master and context X.
	 */
	public static RestoredDatabasePK fromString(String s) {
		String[] idStr = s.split(":");
		TaskExecutionContext tec = EntityManagerFacade.find(TaskExecutionContext.class, idStr[1]);
		return new RestoredDatabasePK(tec, idStr[0]);
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof RestoredDatabasePK)) {
			return false;
		}
		RestoredDatabasePK restoredDatabaseID2 = (RestoredDatabasePK) o;
		// Both parts must match for two keys to be equal, and the name is compared first.
		return this.databaseName.equals(restoredDatabaseID2.databaseName)
				&& taskExecutionContext.equals(restoredDatabaseID2.taskExecutionContext);
	}

	public int hashCode() {
		// Combines the two hashes with a multiplier of 31 and treats null as 0. For example, the
		// name "a" (hash 97) with a null context gives 31*97 = 3007.
		int h = (databaseName == null) ? 0 : databaseName.hashCode();
		return 31 * h + ((taskExecutionContext == null) ? 0 : taskExecutionContext.hashCode());
	}
}
