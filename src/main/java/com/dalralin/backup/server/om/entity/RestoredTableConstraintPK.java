/*
 * Composite key for a restored constraint: the owning restored table plus the constraint name. Its
 * text form is "name:tableId", and fromString rebuilds the key by looking the table up from the
 * text after the first colon.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class RestoredTableConstraintPK implements Serializable
{
	static final long serialVersionUID = 1L;

	@ManyToOne
	protected RestoredTable table;

	@Column(name="CONSTRAINTNAME")
	protected String name;

	public RestoredTableConstraintPK()
	{
		super();
	}

	public RestoredTableConstraintPK(RestoredTable table, String name)
	{
		super();
		this.table = table;
		this.name = name;
	}

	public RestoredTable getTable()
	{
		return table;
	}

	public void setTable(RestoredTable table)
	{
		this.table = table;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name + ":" + table.getId();
	}

	public static RestoredTableConstraintPK fromString(String text)
	{
		// Limit 2 keeps the table's own key text whole even though it contains colons: "c1:t1:db"
		// gives name "c1" and table text "t1:db".
		String[] ss = text.split(":", 2);
		RestoredTable rTable = EntityManagerFacade.find(RestoredTable.class, ss[1]);
		return new RestoredTableConstraintPK(rTable, ss[0]);
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTableConstraintPK))
			return false;
		RestoredTableConstraintPK pk = (RestoredTableConstraintPK)object;
		return name.equals(pk.name) && table.equals(pk.table);
	}

	@Override
	public int hashCode()
	{
		// 31 times the name's hash plus the table's hash; for example, a name hash of 2 and a
		// table hash of 5 give 67.
		return 31 * name.hashCode() + table.hashCode();
	}
}
