/*
 * Abstract JPA entity that records one column of an index on a table, keyed by an embedded
 * composite key of table, index name and column name, so an index over several columns takes one
 * row per column. With table-per-class inheritance each concrete subclass gets its own table, and
 * the table, name and column accessors read and write the key's fields directly.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
public abstract class DatabaseTableIndex implements Serializable
{
	public static final long serialVersionUID = 1L;
	
	/**
	 * Created with the entity so that setTable, setName and setColumnName work on a new instance;
	 * after setId(null) those six accessors throw NullPointerException.
	 */
	@EmbeddedId
	protected DatabaseTableIndexPK id = new DatabaseTableIndexPK();
	
	@Column(name="INDEXUNIQUE")
	protected Boolean unique;

	@Column
	protected String indexType;

	
	public DatabaseTableIndexPK getId()
	{
		return id;
	}

	public void setId(DatabaseTableIndexPK id)
	{
		this.id = id;
	}

	public DatabaseTable getTable()
	{
		return id.table;
	}

	public void setTable(DatabaseTable table)
	{
		id.table = table;
	}

	public String getName()
	{
		return id.name;
	}

	public void setName(String name)
	{
		id.name = name;
	}

	public String getColumnName()
	{
		return id.columnName;
	}

	public void setColumnName(String columnName)
	{
		id.columnName = columnName;
	}

	public Boolean getUnique()
	{
		return unique;
	}

	public void setUnique(Boolean unique)
	{
		this.unique = unique;
	}

	public String getIndexType()
	{
		return indexType;
	}

	public void setIndexType(String indexType)
	{
		this.indexType = indexType;
	}


}
