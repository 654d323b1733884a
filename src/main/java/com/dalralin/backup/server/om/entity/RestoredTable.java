/*
 * Persistent record of one table recreated during a restore, keyed through an embedded
 * RestoredTablePK by its restored database and table name. It holds the table's schema text,
 * restored and total row counts, a success flag, an optional task alert and a list of error log
 * messages. The alert and the messages are linked through join tables keyed by the same columns as
 * the id. Every constructor creates the id, so the key accessors can read and write through it;
 * the no-argument form leaves both key parts null until they are set.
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
public class RestoredTable implements BaseEntity<RestoredTablePK>,Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected RestoredTablePK id;

	/**
	 * Large text column that its declared definition makes non-null, with an empty-string default.
	 */
	@Lob
	@Column(columnDefinition="CLOB(2147483647) NOT NULL DEFAULT ''", name="TABLESCHEMA")
	protected String schema;

	/**
	 * The counters start at 0 and successful starts at true, so a new table reads as successful
	 * with nothing restored until the restore updates these values.
	 */
	@Column
	public Long restoredRowCount = 0L;

	@Column
	public Long totalRowCount = 0L;

	@Column
	public Boolean successful = true;

	/**
	 * The four join columns repeat the entity's key columns: the restored database's key columns
	 * plus the table name. All of them are neither insertable nor updatable; only the inverse
	 * column taskAlertID is insertable.
	 */
	@ManyToOne
	@JoinTable(
		name="RESTOREDTABLE_TASKALERT",
		joinColumns={
			@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="restoredDatabase_taskExecutionContextIDLeast", insertable=false, updatable=false),
			@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="restoredDatabase_taskExecutionContextIDMost", insertable=false, updatable=false),
			@JoinColumn(name="databaseName", referencedColumnName="restoredDatabase_databaseName", insertable=false, updatable=false),
			@JoinColumn(name="tableName", referencedColumnName="tableName", insertable=false, updatable=false)
		},
		inverseJoinColumns=@JoinColumn(name="taskAlertID", referencedColumnName="id", insertable=true, updatable=false)
	)
	protected TaskAlert alert = null;

	/**
	 * Uses the same key join columns as the alert, but taskLogMessageID is also neither insertable
	 * nor updatable, so this mapping marks every column of the join table read-only.
	 */
	@OneToMany
	@JoinTable(
		joinColumns={
			@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="restoredDatabase_taskExecutionContextIDLeast", insertable=false, updatable=false),
			@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="restoredDatabase_taskExecutionContextIDMost", insertable=false, updatable=false),
			@JoinColumn(name="databaseName", referencedColumnName="restoredDatabase_databaseName", insertable=false, updatable=false),
			@JoinColumn(name="tableName", referencedColumnName="tableName", insertable=false, updatable=false)
		},
		inverseJoinColumns=@JoinColumn(name="taskLogMessageID", referencedColumnName="id", insertable=false, updatable=false)
	)
	protected Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();

	public RestoredTable()
	{
		// Chains through the name-only constructor to the two-argument one, giving an id whose
		// database and table name are null.
		this(null);
	}

	public RestoredTable(String tableName)
	{
		this(null, tableName);
	}

	public RestoredTable(RestoredDatabase restoredDatabase, String tableName)
	{
		this.id = new RestoredTablePK(restoredDatabase, tableName);
	}

	public RestoredTablePK getId()
	{
		return id;
	}

	public void setId(RestoredTablePK id)
	{
		this.id = id;
	}

	public RestoredDatabase getRestoredDatabase()
	{
		// These accessors delegate to id, so they depend on id being non-null; after setId(null)
		// they throw NullPointerException.
		return this.id.getRestoredDatabase();
	}

	public void setRestoredDatabase(RestoredDatabase restoredDatabase)
	{
		this.id.setRestoredDatabase(restoredDatabase);
	}

	public String getTableName()
	{
		return this.id.getTableName();
	}

	public void setTableName(String tableName)
	{
		this.id.setTableName(tableName);
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public Long getRestoredRowCount()
	{
		return restoredRowCount;
	}

	public void setRestoredRowCount(Long restoredRowCount)
	{
		this.restoredRowCount = restoredRowCount;
	}

	public void incrementRestoredRowCount(Long amount)
	{
		// Unboxes both Longs and adds them; starting from 0, calls with 5 and then 7 leave 12.
		this.restoredRowCount += amount;
	}

	public Long getTotalRowCount()
	{
		return totalRowCount;
	}

	public void setTotalRowCount(Long totalRowCount)
	{
		this.totalRowCount = totalRowCount;
	}

	public TaskAlert getAlert()
	{
		return alert;
	}

	public void setAlert(TaskAlert alert)
	{
		this.alert = alert;
	}

	public Collection<TaskLogMessage> getErrorLogMessages()
	{
		return errorLogMessages;
	}

	public void setErrorLogMessages(Collection<TaskLogMessage> errorLogMessages)
	{
		this.errorLogMessages = errorLogMessages;
	}

	public Boolean getSuccessful()
	{
		return successful;
	}

	public void setSuccessful(Boolean successful)
	{
		this.successful = successful;
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTable))
			return false;
		// Equality compares keys only, so two tables with the same database and name are equal
		// whatever their counts, schema or flag.
		RestoredTablePK key = ((RestoredTable)object).getId();
		return this.id.equals(key);
	}
}
