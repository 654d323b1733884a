/*
 * Composite key for a restored table: the owning restored database plus the table name, embedded
 * as RestoredTable's id. Its text form is "tableName:databaseId", and fromString rebuilds the key
 * by looking the database up. The constraint, index and trigger keys append this text to their own
 * through table.getId().
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class RestoredTablePK implements Serializable
{
	static final long serialVersionUID = 1L;

	@ManyToOne
	protected RestoredDatabase restoredDatabase;

	@Column(name="TABLENAME")
	protected String tableName;

	public RestoredTablePK()
	{
		super();
	}

	public RestoredTablePK(RestoredDatabase restoredDatabase, String tableName)
	{
		super();
		this.restoredDatabase = restoredDatabase;
		this.tableName = tableName;
	}

	public RestoredDatabase getRestoredDatabase()
	{
		return restoredDatabase;
	}

	public void setRestoredDatabase(RestoredDatabase restoredDatabase)
	{
		this.restoredDatabase = restoredDatabase;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	@Override
	public String toString()
	{
		return tableName + ":" + restoredDatabase.getId();
	}

	public static RestoredTablePK fromString(String text)
	{
		// Splits at the first colon only, so a table name must not contain a colon but the
		// database part may.
		String[] ss = text.split(":", 2);
		RestoredDatabase rDatabase = EntityManagerFacade.find(RestoredDatabase.class, ss[1]);
		return new RestoredTablePK(rDatabase, ss[0]);
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredTablePK))
			return false;
		RestoredTablePK pk = (RestoredTablePK)object;
		return tableName.equals(pk.tableName) && restoredDatabase.equals(pk.restoredDatabase);
	}

	@Override
	public int hashCode()
	{
		// Objects.hash starts from 1, so the result is 961 + 31*hash(tableName) + hash(database),
		// with nulls counted as 0; for example, hashes 2 and 3 give 1026.
		return Objects.hash(tableName, restoredDatabase);
	}
}
