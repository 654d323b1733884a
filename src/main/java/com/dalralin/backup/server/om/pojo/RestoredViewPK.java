/*
 * Composite key for a restored view, made of the owning restored database and the view name, with
 * a viewName-colon-database-key string form that fromString rebuilds.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

public class RestoredViewPK implements Serializable{
	static final long serialVersionUID = 1L;
	
	protected RestoredDatabase restoredDatabase;
	protected String viewName;
	public RestoredViewPK(){}
	public RestoredViewPK(RestoredDatabase restoredDatabase, String viewName)
	{
		this.restoredDatabase = restoredDatabase;
		this.viewName= viewName;
	}
	public RestoredDatabase getRestoredDatabase() {
		return restoredDatabase;
	}
	public void setRestoredDatabase(RestoredDatabase restoredDatabase) {
		this.restoredDatabase = restoredDatabase;
	}
	public String getViewName() {
		return viewName;
	}
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	@Override
	public String toString()
	{
		// For example view v_sales yields v_sales: followed by the RestoredDatabasePK text.
		return this.viewName +":"+this.restoredDatabase.getId();
	}
	public static RestoredViewPK fromString(final String idString)
	{
		// The limit of 2 keeps any further colons in the database part, which
		// RestoredDatabasePK.fromString parses and EntityManagerFacade.findPOJO resolves; parts[0]
		// becomes the view name.
		final String[] parts = idString.split(":", 2);
		final RestoredDatabase  restoredDatabase = EntityManagerFacade.findPOJO(RestoredDatabase.class, RestoredDatabasePK.fromString(parts[1]));
		return new RestoredViewPK(restoredDatabase,parts[0]);
	}
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		if(!(o instanceof RestoredViewPK))
			return false;
		RestoredViewPK pk = (RestoredViewPK)o;
		return (this.viewName.equals(pk.viewName) && this.restoredDatabase.equals(pk.restoredDatabase));
	}
	@Override
	public int hashCode()
	{
		// Hashes the view name only, null as 0; equal keys share a view name and so share a hash.
		return (this.viewName == null) ? 0 : this.viewName.hashCode();
	}
}
