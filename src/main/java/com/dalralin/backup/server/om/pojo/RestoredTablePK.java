/*
 * Composite key for a restored table, made of the owning restored database and the table name,
 * convertible to and from a colon-separated string.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

public class RestoredTablePK implements Serializable{
	static final long serialVersionUID = 1L;
	
	protected RestoredDatabase restoredDatabase;
	protected String tableName;
	public RestoredTablePK(){}
	public RestoredTablePK(RestoredDatabase restoredDatabase, String tableName)
	{
		this.restoredDatabase = restoredDatabase;
		this.tableName= tableName;
	}
	public RestoredDatabase getRestoredDatabase() {
		return restoredDatabase;
	}
	public void setRestoredDatabase(RestoredDatabase restoredDatabase) {
		this.restoredDatabase = restoredDatabase;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	@Override
	public String toString()
	{
		// Table name first, then the database key's string; for example table orders gives orders:
		// followed by the RestoredDatabasePK text.
		return this.tableName +":"+this.restoredDatabase.getId();
	}
	public static RestoredTablePK fromString(final String idString)
	{
		// Splits at the first colon only; the remainder, which may hold further colons, goes to
		// RestoredDatabasePK.fromString, and that key is resolved through
		// EntityManagerFacade.findPOJO.
		final String[] parts = idString.split(":", 2);
		final RestoredDatabase  restoredDatabase = EntityManagerFacade.findPOJO(RestoredDatabase.class, RestoredDatabasePK.fromString(parts[1]));
		return new RestoredTablePK(restoredDatabase,parts[0]);
	}
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		if(!(o instanceof RestoredTablePK))
			return false;
		RestoredTablePK pk = (RestoredTablePK)o;
		return (this.tableName.equals(pk.tableName) && this.restoredDatabase.equals(pk.restoredDatabase));
	}
	@Override
	public int hashCode()
	{
		// Hashes only the table name, null as 0; equal keys share a table name and so share a
		// hash.
		return (this.tableName == null) ? 0 : this.tableName.hashCode();
	}
}
