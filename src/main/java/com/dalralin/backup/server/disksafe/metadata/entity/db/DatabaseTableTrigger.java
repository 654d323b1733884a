/*
 * Abstract JPA entity for a trigger on a table, keyed by an embedded composite key of table and
 * trigger name, with the trigger text, firing event and timing as columns. Table-per-class
 * inheritance gives each concrete subclass its own table. The table and name accessors go straight
 * to the key's fields, and each subclass turns the stored values into a statement.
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
public abstract class DatabaseTableTrigger implements Serializable
{
	public static final long serialVersionUID = 1L;
	
	/**
	 * Created with the entity so that setTable and setName work on a new instance; replacing it
	 * through setId discards values set that way, and after setId(null) those accessors throw
	 * NullPointerException.
	 */
	@EmbeddedId
	protected DatabaseTableTriggerPK id = new DatabaseTableTriggerPK();
	
	/**
	 * Declared as a NOT NULL CLOB, so the schema text must be set before the entity is written, or
	 * the insert fails.
	 */
	@Lob @Column(columnDefinition="CLOB(2147483647) NOT NULL", name="TRIGGERSCHEMA")
	protected String schema;

	@Column(name="TRIGGEREVENT")
	protected String event;

	@Column(name="TRIGGERTIMING")
	protected String timing;

	
	public DatabaseTableTriggerPK getId()
	{
		return id;
	}

	public void setId(DatabaseTableTriggerPK id)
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

	public String getEvent()
	{
		return event;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public String getTiming()
	{
		return timing;
	}

	public void setTiming(String timing)
	{
		this.timing = timing;
	}

	/**
	 * The statement that creates this trigger in its database.
	 */
	public abstract String getTriggerSchemaStatement();

}
