/*
 * Describes one database inside a database instance and owns the tables, views and stored
 * procedures that belong to it. Its key is an embedded DatabasePK made of the owning instance and
 * the database name. The name and instance accessors read and write that key's fields in place, so
 * they rely on id being non-null. Equality and hashing both come from the key alone, so two
 * Database objects match when their instances are equal and their names match. With
 * table-per-class inheritance, each concrete subclass gets its own table holding the inherited
 * columns.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class Database implements Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected DatabasePK id = new DatabasePK();

	/**
	 * Cascade ALL carries every persist, merge and remove on a Database to each table in this
	 * collection. Lazy fetch defers loading until first access, which needs an open persistence
	 * session; the views and stored procedures below behave the same way.
	 */
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	protected Collection<DatabaseTable> tables;

	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	protected Collection<DatabaseView> views;

	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	protected Collection<DatabaseStoredProcedure> storedProcedures;


	public DatabasePK getId()
	{
		return id;
	}

	public void setId(DatabasePK id)
	{
		this.id = id;
	}

	public DatabaseInstance getDatabaseInstance()
	{
		return id.databaseInstance;
	}

	public void setDatabaseInstance(
			DatabaseInstance databaseInstance)
	{
		id.databaseInstance = databaseInstance;
	}

	public String getName()
	{
		return id.name;
	}

	public void setName(String name)
	{
		id.name = name;
	}

	public Collection<DatabaseTable> getTables()
	{
		return tables;
	}

	public void setTables(Collection<DatabaseTable> tables)
	{
		this.tables = tables;
	}

	public Collection<DatabaseView> getViews()
	{
		return views;
	}

	public void setViews(Collection<DatabaseView> views)
	{
		this.views = views;
	}

	public Collection<DatabaseStoredProcedure> getStoredProcedures()
	{
		return storedProcedures;
	}

	public void setStoredProcedures(
			Collection<DatabaseStoredProcedure> storedProcedures)
	{
		this.storedProcedures = storedProcedures;
	}

	@Override
	public  boolean equals(Object o)
	{

		if(o == null)
		{
			return false;
		}
		if(!(o instanceof Database))
		{
			return false;
		}

		Database db = (Database) o;

		if(this.id == null && db.id != null)
		{
			return false;
		}
		if(this.id != null && db.id == null)
		{
			return false;
		}

		if(this.id != null && db.id != null)
		{
			if(!this.id.equals(db.id))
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
