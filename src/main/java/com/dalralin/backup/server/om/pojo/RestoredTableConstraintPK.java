/*
 * Composite key for a restored constraint, made of the owning table and the constraint name, with
 * a string form that fromString turns back into a key.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

public class RestoredTableConstraintPK implements Serializable{
	static final long serialVersionUID = 1L;
	
	protected RestoredTable table;
	protected String name;
	public RestoredTableConstraintPK(){}
	public RestoredTableConstraintPK(RestoredTable table,String name)
	{
		this.table = table;
		this.name = name;
	}
	public RestoredTable getTable() {
		return table;
	}
	public void setTable(RestoredTable table) {
		this.table = table;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String toString()
	{
		// Renders the name, a colon, then the table key's own string; for example constraint fk1
		// gives fk1: followed by the RestoredTablePK text.
		return this.name +":"+this.table.getId();
	}
	public static RestoredTableConstraintPK fromString(final String idString)
	{
		// The limit of 2 splits at the first colon only, so parts[1] keeps the colons inside the
		// nested table key; input without a colon leaves one element and parts[1] throws
		// ArrayIndexOutOfBoundsException.
		final String[] parts = idString.split(":", 2);
		// Parses the table key and looks the table up through EntityManagerFacade.findPOJO, so the
		// rebuilt key refers to the table that lookup returns.
		final RestoredTable  table = EntityManagerFacade.findPOJO(RestoredTable.class, RestoredTablePK.fromString(parts[1]));
		return new RestoredTableConstraintPK(table,parts[0]);
	}
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		if(!(o instanceof RestoredTableConstraintPK))
			return false;
		RestoredTableConstraintPK pk = (RestoredTableConstraintPK)o;
		return (this.name.equals(pk.name) && this.table.equals(pk.table));
	}
	@Override
	public int hashCode()
	{
		// Combines the name and table hashes with the multiplier 31, counting a null part as 0.
		return 31 * (this.name == null ? 0 : this.name.hashCode()) + (this.table == null ? 0 : this.table.hashCode());
	}
}
