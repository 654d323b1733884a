/*
 * Holds the definition text of one view in a Database, in a character large object column. It is
 * keyed by the database and view name through an embedded DatabaseViewPK that the name and
 * database accessors update in place. Equality and hashing delegate to that key, so two views
 * match when their databases and names match.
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
public abstract class DatabaseView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	@EmbeddedId
	protected DatabaseViewPK id = new DatabaseViewPK();
	
	@Lob @Column(columnDefinition="CLOB(2147483647) NOT NULL", name="VIEWSCHEMA")
	protected String schema;

	public DatabaseViewPK getId()
	{
		return id;
	}

	/**
	 * Swapping the key discards any name or database already set. The passed object is shared, not
	 * copied, so later setters write into it.
	 */
	public void setId(DatabaseViewPK id)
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

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	
	@Override 
	public  boolean equals(Object o)
	{

		if(o == null)
		{
			return false;
		}
		if(!(o instanceof DatabaseView))
		{
			return false;
		}

		DatabaseView dw = (DatabaseView) o;

		if(this.id == null && dw.id != null)
		{
			return false;
		}
		if(this.id != null && dw.id == null)
		{
			return false;
		}

		if(this.id != null && dw.id != null)
		{
			if(!this.id.equals(dw.id))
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
