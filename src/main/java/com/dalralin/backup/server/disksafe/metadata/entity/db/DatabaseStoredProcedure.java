/*
 * Holds the source text of one stored procedure belonging to a Database, in a character large
 * object column. Its key is the parent database plus the procedure name, kept in an embedded
 * DatabaseStoredProcedurePK that the name and database accessors read and write in place. Equality
 * and hashing delegate to that key.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class DatabaseStoredProcedure  implements Serializable
{
	static final long serialVersionUID = 1L;
	
	@EmbeddedId
	protected DatabaseStoredProcedurePK id = new DatabaseStoredProcedurePK();
	
	@Lob @Column(columnDefinition="CLOB(2147483647) NOT NULL", name="STOREDPROCEDURE")
	protected String procedure;

	
	public DatabaseStoredProcedurePK getId()
	{
		return id;
	}

	/**
	 * Replaces the key object outright, so a name or database set before this call is lost. The
	 * passed object is kept rather than copied, so later setName or setDatabase calls write into
	 * it.
	 */
	public void setId(DatabaseStoredProcedurePK id)
	{
		this.id = id;
	}

	public String getName()
	{
		return id.name;
	}

	public void setName(String name)
	{
		id.name = name;
	}

	public Database getDatabase()
	{
		return id.database;
	}

	public void setDatabase(Database database)
	{
		id.database = database;
	}

	public String getProcedure()
	{
		return procedure;
	}

	public void setProcedure(String procedure)
	{
		this.procedure = procedure;
	}

	
	@Override 
	public  boolean equals(Object o)
	{

		if(o == null)
		{
			return false;
		}
		if(!(o instanceof DatabaseStoredProcedure))
		{
			return false;
		}

		DatabaseStoredProcedure ds = (DatabaseStoredProcedure) o;

		if(this.id == null && ds.id != null)
		{
			return false;
		}
		if(this.id != null && ds.id == null)
		{
			return false;
		}

		if(this.id != null && ds.id != null)
		{
			if(!this.id.equals(ds.id))
			{
				return false;
			}
		}

		return true;
	}
	
	@Override
	public int hashCode()
	{
	    return this.id.hashCode();
	}
}
