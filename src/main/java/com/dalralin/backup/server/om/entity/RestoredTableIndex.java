/*
 * Persistent record of one restored index column on a restored table. The key is table, index name
 * and column name, so an index over two columns is stored as two entities that share table and
 * name. Uniqueness and index type are plain attributes outside the key. Every constructor builds
 * the key object, and the table, name and column accessors go through it.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

@Entity
public class RestoredTableIndex implements BaseEntity<RestoredTableIndexPK>,Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected RestoredTableIndexPK id;

	/**
	 * Stored in the column ISUNIQUE rather than a column named after the field.
	 */
	@Column(name="ISUNIQUE")
	protected Boolean unique;

	@Column
	protected String indexType;

	public RestoredTableIndex()
	{
		// Chains down to the five-argument constructor with every value null, so the key parts,
		// unique and indexType all start null.
		this(null, null);
	}

	public RestoredTableIndex(String name, String columnName)
	{
		this(null, name, columnName);
	}

	public RestoredTableIndex(RestoredTable restoredTable, String name, String columnName)
	{
		this(restoredTable, name, columnName, null, null);
	}

	public RestoredTableIndex(RestoredTable restoredTable, String name, String columnName, Boolean unique, String indexType)
	{
		this.id = new RestoredTableIndexPK(restoredTable, name, columnName);
		this.unique = unique;
		this.indexType = indexType;
	}

	public RestoredTableIndexPK getId()
	{
		return id;
	}

	public void setId(RestoredTableIndexPK id)
	{
		this.id = id;
	}

	public RestoredTable getTable()
	{
		return this.id.getTable();
	}

	public void setTable(RestoredTable table)
	{
		this.id.setTable(table);
	}

	public String getName()
	{
		return this.id.getName();
	}

	public void setName(String name)
	{
		this.id.setName(name);;
	}

	public String getColumnName()
	{
		return this.id.getColumnName();
	}

	public void setColumnName(String columnName)
	{
		this.id.setColumnName(columnName);
	}

	public String getIndexType()
	{
		return indexType;
	}

	public void setIndexType(String indexType)
	{
		this.indexType = indexType;
	}

	public Boolean getUnique()
	{
		return unique;
	}

	public void setUnique(Boolean unique)
	{
		this.unique = unique;
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTableIndex))
			return false;
		// Equality compares keys only, so two entries for the same table, index and column are
		// equal even if their uniqueness or type differ.
		RestoredTableIndexPK key = ((RestoredTableIndex)object).getId();
		return this.id.equals(key);
	}
}
