/*
 * Holds the restore state of one view: a RestoredViewPK key of restored database and view name, a
 * schema, a saved view name, a success flag, an alert and collected error log messages. The
 * database and view name accessors read and write the key in id in place, and equality compares
 * keys only.
 */
package com.dalralin.backup.server.om.pojo;

import java.util.ArrayList;
import java.util.Collection;

public class RestoredView implements
		IPOJO<com.dalralin.backup.server.om.entity.RestoredView, com.dalralin.backup.server.om.entity.RestoredViewPK, RestoredViewPK>{
	static final long serialVersionUID = 1L;
	
	protected RestoredViewPK id;	
	protected String schema;	
	/**
	 * Kept apart from the key's view name, so changing it leaves the key and equality unchanged.
	 */
	protected String savedViewName;	
	/**
	 * Starts null rather than false until setSuccessful is called.
	 */
	protected Boolean successful;	
	public TaskAlert alert;
	/**
	 * Starts as an empty list; setErrorLogMessages replaces the reference without copying.
	 */
	public Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();
	
	
	public RestoredView(){this((String)null);}
	public RestoredView(final String viewName){this((RestoredDatabase)null,viewName,null);}
	public RestoredView(final String viewName,final String schema){this((RestoredDatabase)null,viewName,schema);}
	/**
	 * Leaves schema null; the name-only forms also pass a null schema to the three-argument
	 * constructor.
	 */
	public RestoredView(RestoredDatabase restoredDatabase,
			final String viewName){
		this.id = new RestoredViewPK(restoredDatabase,viewName);
	}
	public RestoredView(RestoredDatabase restoredDatabase,
			final String viewName,final String schema){
		this.id = new RestoredViewPK(restoredDatabase,viewName);
		this.schema = schema;
	}
	public RestoredViewPK getId() {
		return id;
	}
	public void setId(RestoredViewPK id) {
		this.id = id;
	}
	public RestoredDatabase getRestoredDatabase(){return this.id.getRestoredDatabase();}	
	public void setRestoredDatabase(RestoredDatabase RestoredDatabase)
	{
		this.id.setRestoredDatabase(RestoredDatabase);
	}
	public String getViewName()
	{
		return this.id.getViewName();
	}
	public void setViewName(final String viewName)
	{
		this.id.setViewName(viewName);
	}
	
	public String getSchema()
	{
		return this.schema;
	}
	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	
	public String getSavedViewName() {
		return savedViewName;
	}
	public void setSavedViewName(final String savedViewName) {
		this.savedViewName = savedViewName;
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
	@Override
	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		if(o instanceof RestoredView)
			return this.id.equals(((RestoredView)o).getId());
		return false;
	}
}
