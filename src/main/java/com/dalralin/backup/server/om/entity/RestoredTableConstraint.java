/*
 * Persistent record of one constraint restored onto a restored table, keyed by table and
 * constraint name through RestoredTableConstraintPK. The constraint's definition text is stored as
 * schema. Every constructor creates the key, and the table and name accessors read and write
 * through it.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class RestoredTableConstraint implements BaseEntity<RestoredTableConstraintPK>,Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected RestoredTableConstraintPK id;

	/**
	 * Declared NOT NULL with no default, so schema must be set before the row is written. The
	 * constructors without a schema argument leave it null.
	 */
	@Lob
	@Column(columnDefinition="CLOB(2147483647) NOT NULL", name="CONSTRAINTSCHEMA")
	protected String schema;

	public RestoredTableConstraint()
	{
		// Resolves to the name-only constructor, which passes a null table and a null schema to
		// the three-argument form.
		this(null);
	}

	public RestoredTableConstraint(String name)
	{
		this(null, name, null);
	}

	public RestoredTableConstraint(String name, String schema)
	{
		this(null, name, schema);
	}

	public RestoredTableConstraint(RestoredTable restoredTable, String name)
	{
		this.id = new RestoredTableConstraintPK(restoredTable, name);
	}

	public RestoredTableConstraint(RestoredTable restoredTable, String name, String schema)
	{
		this.id = new RestoredTableConstraintPK(restoredTable, name);
		this.schema = schema;
	}

	public RestoredTableConstraintPK getId()
	{
		return id;
	}

	public void setId(RestoredTableConstraintPK id)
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

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTableConstraint))
			return false;
		// Only keys are compared, so the schema text plays no part in equality.
		RestoredTableConstraintPK key = ((RestoredTableConstraint)object).getId();
		return this.id.equals(key);
	}
}
