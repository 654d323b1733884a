/*
 * Persistent record of one view recreated during a restore, keyed by restored database and view
 * name through RestoredViewPK. Besides the view's definition text, it keeps a savedViewName value,
 * a success flag, an optional task alert and a list of error log messages. The alert and the
 * messages are linked through join tables whose key columns repeat the view's id columns. Every
 * constructor sets the id, and the database and view-name accessors work through it.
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
public class RestoredView implements BaseEntity<RestoredViewPK>,Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected RestoredViewPK id;

	/**
	 * Large text column that its declared definition makes non-null, with an empty-string default.
	 */
	@Lob
	@Column(columnDefinition="CLOB(2147483647) NOT NULL DEFAULT ''", name="VIEWSCHEMA")
	protected String schema;

	@Column
	protected String savedViewName;

	/**
	 * Unlike RestoredTable's flag this one has no initial value, so a new view's success reads as
	 * null until it is set.
	 */
	@Column
	protected Boolean successful;

	/**
	 * Only taskAlertID is insertable; the four key join columns, the database's key columns plus
	 * viewName, are neither insertable nor updatable.
	 */
	@ManyToOne
	@JoinTable(
		name="RESTOREDVIEW_TASKALERT",
		joinColumns={
			@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="restoredDatabase_taskExecutionContextIDLeast", insertable=false, updatable=false),
			@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="restoredDatabase_taskExecutionContextIDMost", insertable=false, updatable=false),
			@JoinColumn(name="databaseName", referencedColumnName="restoredDatabase_databaseName", insertable=false, updatable=false),
			@JoinColumn(name="viewName", referencedColumnName="viewName", insertable=false, updatable=false)
		},
		inverseJoinColumns=@JoinColumn(name="taskAlertID", referencedColumnName="id", insertable=true, updatable=false))
	public TaskAlert alert;

	/**
	 * Starts as an empty list. Every join column here, taskLogMessageID included, is neither
	 * insertable nor updatable.
	 */
	@OneToMany
	@JoinTable(
		joinColumns={
			@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="restoredDatabase_taskExecutionContextIDLeast", insertable=false, updatable=false),
			@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="restoredDatabase_taskExecutionContextIDMost", insertable=false, updatable=false),
			@JoinColumn(name="databaseName", referencedColumnName="restoredDatabase_databaseName", insertable=false, updatable=false),
			@JoinColumn(name="viewName", referencedColumnName="viewName", insertable=false, updatable=false)
		},
		inverseJoinColumns=@JoinColumn(name="taskLogMessageID", referencedColumnName="id", insertable=false, updatable=false)
	)
	public Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();

	public RestoredView()
	{
		// Chains through the name-only constructor to the three-argument one, leaving database,
		// view name and schema null.
		this(null);
	}

	public RestoredView(String viewName)
	{
		this(null, viewName, null);
	}

	public RestoredView(String viewName, String schema)
	{
		this(null, viewName, schema);
	}

	public RestoredView(RestoredDatabase restoredDatabase, String viewName)
	{
		// Sets only the key and leaves schema null.
		this.id = new RestoredViewPK(restoredDatabase, viewName);
	}

	public RestoredView(RestoredDatabase restoredDatabase, String viewName, String schema)
	{
		this.id = new RestoredViewPK(restoredDatabase, viewName);
		this.schema = schema;
	}

	public RestoredViewPK getId()
	{
		return id;
	}

	public void setId(RestoredViewPK id)
	{
		this.id = id;
	}

	public RestoredDatabase getRestoredDatabase()
	{
		return this.id.getRestoredDatabase();
	}

	public void setRestoredDatabase(RestoredDatabase restoredDatabase)
	{
		this.id.setRestoredDatabase(restoredDatabase);
	}

	public String getViewName()
	{
		return this.id.getViewName();
	}

	public void setViewName(String viewName)
	{
		this.id.setViewName(viewName);
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public String getSavedViewName()
	{
		return savedViewName;
	}

	public void setSavedViewName(String savedViewName)
	{
		this.savedViewName = savedViewName;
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
		if(!(object instanceof RestoredView))
			return false;
		// Equality compares keys only, so views with the same database and name are equal
		// regardless of schema, saved name or status.
		RestoredViewPK key = ((RestoredView)object).getId();
		return this.id.equals(key);
	}
}
