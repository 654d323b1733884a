/*
 * Holds the schema text of one constraint on a DatabaseTable. It is keyed by the table and
 * constraint name through an embedded DatabaseTableConstraintPK that the table and name accessors
 * change in place.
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
public abstract class DatabaseTableConstraint implements Serializable
{
	public static final long serialVersionUID = 1L;
	
	/**
	 * Neither this class nor its key overrides equals or hashCode, so two constraints compare by
	 * object identity even when table and name match.
	 */
	@EmbeddedId
	protected DatabaseTableConstraintPK id = new DatabaseTableConstraintPK();
	
	@Lob @Column(columnDefinition="CLOB(2147483647) NOT NULL", name="CONSTRAINTSCHEMA")
	protected String schema;

	
	public DatabaseTableConstraintPK getId()
	{
		return id;
	}

	public void setId(DatabaseTableConstraintPK id)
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

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}


}
