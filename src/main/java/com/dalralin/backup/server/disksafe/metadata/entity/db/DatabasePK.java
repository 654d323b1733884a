/*
 * Composite key for Database: the owning DatabaseInstance plus the database name, embedded in each
 * Database with the instance mapped as a many-to-one link.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class DatabasePK implements Serializable
{
	public static final long serialVersionUID = 1L;


	@ManyToOne
	public DatabaseInstance databaseInstance;
	
	@Column
	public String name;

	
	/**
	 * Compares the instance, then the name, treating two nulls as a match and one null as a
	 * mismatch. The instance comparison runs DatabaseInstance.equals, so key equality reaches down
	 * to that instance's id, host, port and recovery point membership.
	 */
	public boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		if(!(o instanceof DatabasePK))
		{
			return false;
		}
		
		
		DatabasePK pk = (DatabasePK) o;
		
		
		if(this.databaseInstance != null && pk.databaseInstance == null)
		{
			return false;
		}
		
		if(this.databaseInstance == null && pk.databaseInstance != null)
		{
			return false;
		}
		
		if(this.databaseInstance != null && pk.databaseInstance != null)
		{
			if(!this.databaseInstance.equals(pk.databaseInstance))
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
	
	
	@Override public int hashCode()
	{
		int hash =   1;
		hash = hash * 31 + this.databaseInstance.hashCode();
		hash = hash * 31 + this.name.hashCode();
		return hash;
	}
}
