/*
 * Holds one table of a Database: its schema text, a statistics map, and the triggers, constraints
 * and indexes defined on it. The key is the parent database plus the table name, kept in an
 * embedded DatabaseTablePK whose fields the name and database accessors update in place. The three
 * child collections cascade every persistence operation and load only on first access. Equality
 * and hashing delegate to the key.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class DatabaseTable implements Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected DatabaseTablePK id = new DatabaseTablePK();

	@Lob @Column(columnDefinition="CLOB(2147483647) NOT NULL", name="TABLESCHEMA")
	protected String schema;

	/**
	 * Stored as a serializable HashMap so the whole statistics map is written as one binary large
	 * object column declared NOT NULL.
	 */
	@Lob @Column(columnDefinition="BLOB(2147483647) NOT NULL")
	protected HashMap<String,String> stats;

	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	protected Collection<DatabaseTableTrigger> triggers;

	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Collection<DatabaseTableConstraint> constraints;

	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	public Collection<DatabaseTableIndex> indexes;

	public DatabaseTablePK getId()
	{
		return id;
	}

	public void setId(DatabaseTablePK id)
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

	/**
	 * Returns the stored map itself, so edits through it change this entity.
	 */
	public Map<String,String> getStats()
	{
		return stats;
	}

	/**
	 * Copies into a new HashMap, so the caller's map stays detached and any Map type is accepted;
	 * null makes the HashMap constructor throw NullPointerException.
	 */
	public void setStats(Map<String,String> stats)
	{
		this.stats = new HashMap<String,String>(stats);
	}

	public Collection<DatabaseTableTrigger> getTriggers()
	{
		return triggers;
	}

	public void setTriggers(Collection<DatabaseTableTrigger> triggers)
	{
		this.triggers = triggers;
	}

	public Collection<DatabaseTableConstraint> getConstraints()
	{
		return constraints;
	}

	public void setConstraints(Collection<DatabaseTableConstraint> constraints)
	{
		this.constraints = constraints;
	}

	public Collection<DatabaseTableIndex> getIndexes()
	{
		return indexes;
	}

	public void setIndexes(Collection<DatabaseTableIndex> indexes)
	{
		this.indexes = indexes;
	}
	

	/**
	 * Compares keys only, so two tables match when their databases and table names match,
	 * regardless of schema, statistics or child collections.
	 */
	@Override
	public  boolean equals(Object o)
	{

		if(o == null)
		{
			return false;
		}
		if(!(o instanceof DatabaseTable))
		{
			return false;
		}

		DatabaseTable dt = (DatabaseTable) o;

		if(this.id == null && dt.id != null)
		{
			return false;
		}
		if(this.id != null && dt.id == null)
		{
			return false;
		}

		if(this.id != null && dt.id != null)
		{
			if(!this.id.equals(dt.id))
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
