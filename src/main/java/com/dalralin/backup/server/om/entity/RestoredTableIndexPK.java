/*
 * Composite key for a restored index entry: the owning restored table, the index name and the
 * indexed column name. Its text form puts the column first, as "column:index:tableId", and
 * fromString splits the text in that same order before looking the table up.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class RestoredTableIndexPK implements Serializable
{
	static final long serialVersionUID = 1L;

	@ManyToOne
	protected RestoredTable table;

	@Column(name="INDEXNAME")
	protected String name;

	@Column(name="INDEXCOLUMNNAME")
	protected String columnName;

	public RestoredTableIndexPK()
	{
		super();
	}

	public RestoredTableIndexPK(RestoredTable table, String name, String columnName)
	{
		super();
		this.table = table;
		this.name = name;
		this.columnName = columnName;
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

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	@Override
	public String toString()
	{
		return columnName + ":" + name + ":" + table.getId();
	}

	public static RestoredTableIndexPK fromString(String text)
	{
		// Limit 3 stops after the second colon, so only the table part may contain colons:
		// "c1:ix1:t1:db" gives column "c1", index "ix1" and table text "t1:db". That is why ss[1]
		// is passed as the name and ss[0] as the column.
		String[] ss = text.split(":", 3);
		RestoredTable rTable = EntityManagerFacade.find(RestoredTable.class, ss[2]);
		return new RestoredTableIndexPK(rTable, ss[1], ss[0]);
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTableIndexPK))
			return false;
		RestoredTableIndexPK pk = (RestoredTableIndexPK)object;
		return name.equals(pk.name) && columnName.equals(pk.columnName) && table.equals(pk.table);
	}

	@Override
	public int hashCode()
	{
		// Folds the parts in name, column, table order with factor 31, counting null parts as 0;
		// for example, hashes 1, 2 and 3 give (31*1+2)*31+3 = 1026.
		int result = (name == null) ? 0 : name.hashCode();
		result = 31 * result + ((columnName == null) ? 0 : columnName.hashCode());
		result = 31 * result + ((table == null) ? 0 : table.hashCode());
		return result;
	}
}
