/*
 * Persistent record of one trigger restored onto a restored table, keyed by table and trigger name
 * through RestoredTableTriggerPK. The trigger's definition, event and timing are stored as three
 * large text columns. Every constructor creates the key, and the table and name accessors go
 * through it. Equality compares keys only.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class RestoredTableTrigger implements BaseEntity<RestoredTableTriggerPK>,Serializable
{
	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected RestoredTableTriggerPK id;

	/**
	 * All three text columns are declared NOT NULL with no default, so schema, event and timing
	 * must each be set before the row is written.
	 */
	@Lob
	@Column(columnDefinition="CLOB(2147483647) NOT NULL",name="TRIGGERSCHEMA")
	protected String schema;

	@Lob
	@Column(columnDefinition="CLOB(2147483647) NOT NULL",name="TRIGGEREVENT")
	protected String event;

	@Lob
	@Column(columnDefinition="CLOB(2147483647) NOT NULL",name="TRIGGERTIMING")
	protected String timing;

	public RestoredTableTrigger()
	{
		// Resolves through the name-only constructor to the five-argument one, with every value
		// null.
		this(null);
	}

	public RestoredTableTrigger(String name)
	{
		this(name, null, null, null);
	}

	public RestoredTableTrigger(RestoredTable restoredTable, String name)
	{
		// Sets only the key, so schema, event and timing stay null until they are filled in.
		this.id = new RestoredTableTriggerPK(restoredTable, name);
	}

	public RestoredTableTrigger(String name, String schema, String event, String timing)
	{
		this(null, name, schema, event, timing);
	}

	public RestoredTableTrigger(RestoredTable restoredTable, String name, String schema, String event, String timing)
	{
		this.id = new RestoredTableTriggerPK(restoredTable, name);
		this.schema = schema;
		this.event = event;
		this.timing = timing;
	}

	public RestoredTableTriggerPK getId()
	{
		return id;
	}

	public void setId(RestoredTableTriggerPK id)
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
		this.id.setName(name);
	}

	public String getEvent()
	{
		return event;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public String getTiming()
	{
		return timing;
	}

	public void setTiming(String timing)
	{
		this.timing = timing;
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTableTrigger))
			return false;
		RestoredTableTriggerPK key = ((RestoredTableTrigger)object).getId();
		return this.id.equals(key);
	}
}
