/*
 * Composite key of a stored procedure: the owning Database and the procedure's name.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class DatabaseStoredProcedurePK implements Serializable
{

	static final long serialVersionUID = 1L;
	
	@ManyToOne
	public Database database;
	
	@Column
	public String name;
	
	
	
	/**
	 * Compares the database, then the name, where two nulls match. Database equality in turn
	 * compares DatabasePK, so a match requires the same instance and database name as well as the
	 * same procedure name.
	 */
	public boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		if(!(o instanceof DatabaseStoredProcedurePK))
		{
			return false;
		}
		
		
		DatabaseStoredProcedurePK pk = (DatabaseStoredProcedurePK) o;
		
		
		if(this.database != null && pk.database == null)
		{
			return false;
		}
		
		if(this.database == null && pk.database != null)
		{
			return false;
		}
		
		if(this.database != null && pk.database != null)
		{
			if(!this.database.equals(pk.database))
			{
				return false;
			}
		}
		
		if(this.name != null && pk.name == null)
		{
			return false;
		}
		
		if(this.name == null && pk.name != null)
		{
			return false;
		}
		
		if(this.name != null && pk.name != null)
		{
			if(!this.name.equals(pk.name))
			{
				return false;
			}
		}
		
		return true;
		
	}
	
	
	/**
	 * Starts at 1 and folds each part in as hash * 31 + part, giving 31 * (31 + h(database)) +
	 * h(name).
	 */
	@Override public int hashCode()
	{
		int hash =   1;
		hash = hash * 31 + this.database.hashCode();
		hash = hash * 31 + this.name.hashCode();
		return hash;
	}
	

}
