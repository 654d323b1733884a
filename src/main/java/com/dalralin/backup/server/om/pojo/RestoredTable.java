/*
 * Holds the restore state of one table: a composite key of owning restored database and table
 * name, a schema, row counters, a success flag, an alert and collected error log messages. The
 * database and table name accessors read and write the RestoredTablePK held in id, so those
 * setters change the key object in place. Row counts start at zero, and incrementRestoredRowCount
 * adds to the running total. Equality compares only the key objects.
 */
package com.dalralin.backup.server.om.pojo;

import java.util.ArrayList;
import java.util.Collection;

public class RestoredTable implements
		IPOJO<com.dalralin.backup.server.om.entity.RestoredTable, com.dalralin.backup.server.om.entity.RestoredTablePK, RestoredTablePK>{
	static final long serialVersionUID = 1L;
	
	protected RestoredTablePK id;	
	protected String schema;
	/**
	 * Starts at zero rather than null so incrementRestoredRowCount can add to it without a prior
	 * set.
	 */
	public Long restoredRowCount = 0L;
	public Long totalRowCount = 0L;
	public Boolean successful = false;
	protected TaskAlert alert = null;
	
	
	protected Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();
	
	/**
	 * Each constructor chains to the two-argument one, so id is always a key object even when
	 * database and table name are null.
	 */
	public RestoredTable(){this((String)null);}
	public RestoredTable(final String tableName){this((RestoredDatabase)null,tableName);}
	public RestoredTable(RestoredDatabase restoredDatabase,
			String tableName){
		this.id = new RestoredTablePK(restoredDatabase,tableName);
	}
	public RestoredTablePK getId() {
		return id;
	}
	public void setId(RestoredTablePK id) {
		this.id = id;
	}
	public RestoredDatabase getRestoredDatabase(){return this.id.getRestoredDatabase();}	
	public void setRestoredDatabase(RestoredDatabase RestoredDatabase)
	{
		this.id.setRestoredDatabase(RestoredDatabase);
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
		return this.schema;
	}
	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	public Long getRestoredRowCount() {
		return restoredRowCount;
	}
	public void setRestoredRowCount(Long restoredRowCount) {
		this.restoredRowCount = restoredRowCount;
	}
	public void incrementRestoredRowCount(final Long increment)
	{
		// Unboxes both values and stores the sum; for example 100 restored plus an increment of 50
		// gives 150, while a null increment throws NullPointerException on unboxing.
		this.restoredRowCount += increment;
	}
	public Long getTotalRowCount() {
		return totalRowCount;
	}
	public void setTotalRowCount(Long totalRowCount) {
		this.totalRowCount = totalRowCount;
	}
	
	public TaskAlert getAlert() {
		return this.alert;
	}
	public void setAlert(TaskAlert alert) {
		this.alert = alert;
	}
	
	public Collection<TaskLogMessage> getErrorLogMessages() {
		return this.errorLogMessages;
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
	@Override
	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		// Two tables are equal when their keys are equal, which RestoredTablePK decides by table
		// name and restored database.
		if(o instanceof RestoredTable)
			return this.id.equals(((RestoredTable)o).getId());
		return false;
	}
}
