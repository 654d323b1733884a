/*
 * Composite key of a restored table's index, made of the owning table, the index name and the
 * column name. toString writes it as "column:name:tableId", and fromString reverses that by
 * splitting the text and loading the table through EntityManagerFacade from its own key text.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;
import java.util.Objects;

public class RestoredTableIndexPK implements Serializable{
	static final long serialVersionUID = 1L;
	
	protected RestoredTable table;
	protected String name;
	protected String columnName;
	public RestoredTableIndexPK(){}
	public RestoredTableIndexPK(RestoredTable table,String name,String columnName)
	{
		this.table = table;
		this.name = name;
		this.columnName = columnName;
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
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	@Override
	public String toString() {
		return this.columnName +":"+this.name +":"+this.table.getId();
	}
	public static RestoredTableIndexPK fromString(final String idString)
	{
		// The limit of 3 keeps any further colons inside the table key: "col:idx:a:b" splits to
		// "col", "idx" and "a:b", and only that last part goes to RestoredTablePK.fromString.
		final String[] parts = idString.split(":", 3);
		final RestoredTable  table = EntityManagerFacade.findPOJO(RestoredTable.class, RestoredTablePK.fromString(parts[2]));
		return new RestoredTableIndexPK(table,parts[1],parts[0]);
	}
	@Override
	public boolean equals(Object o) {
		if(o == null)
			return false;
		if(!(o instanceof RestoredTableIndexPK))
			return false;
		RestoredTableIndexPK pk = (RestoredTableIndexPK)o;
		return (this.name.equals(pk.name) && this.columnName.equals(pk.columnName) && this.table.equals(pk.table));
	}
	@Override
	public int hashCode() {
		// The table is left out of the hash. Equal keys still hash alike, because equals requires
		// the same name and column.
		return Objects.hash(this.name, this.columnName);
	}
}
