/*
 * Composite key for a restored stored procedure: the owning restored database plus the procedure's
 * name. Its text form is "name:databaseId". fromString rebuilds a key from that text by looking
 * the database up, and equals and hashCode use both parts.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class RestoredStoredProcedurePK implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * This is both a key part and a many-to-one reference, so the referenced database's key
	 * columns act as columns of this key.
	 */
	@ManyToOne
	protected RestoredDatabase restoredDatabase;

	@Column(name="STOREDPROCEDURENAME")
	protected String storedProcedureName;

	public RestoredStoredProcedurePK()
	{
		super();
	}

	public RestoredStoredProcedurePK(RestoredDatabase restoredDatabase, String storedProcedureName)
	{
		super();
		this.restoredDatabase = restoredDatabase;
		this.storedProcedureName = storedProcedureName;
	}

	public RestoredDatabase getRestoredDatabase()
	{
		return restoredDatabase;
	}

	public void setRestoredDatabase(RestoredDatabase restoredDatabase)
	{
		this.restoredDatabase = restoredDatabase;
	}

	public String getStoredProcedureName()
	{
		return storedProcedureName;
	}

	public void setStoredProcedureName(String storedProcedureName)
	{
		this.storedProcedureName = storedProcedureName;
	}

	@Override
	public String toString()
	{
		return storedProcedureName + ":" + restoredDatabase.getId();
	}

	public static RestoredStoredProcedurePK fromString(String text)
	{
		// Splits at the first colon only, so the procedure name must not contain a colon but the
		// database part may: "p1:a:b" gives name "p1" and database text "a:b". Text with no colon
		// leaves a one-element array, and ss[1] then throws ArrayIndexOutOfBoundsException.
		String[] ss = text.split(":", 2);
		RestoredDatabase rDatabase = EntityManagerFacade.find(RestoredDatabase.class, ss[1]);
		return new RestoredStoredProcedurePK(rDatabase, ss[0]);
	}

	@Override
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		if(!(object instanceof RestoredStoredProcedurePK))
			return false;
		RestoredStoredProcedurePK pk = (RestoredStoredProcedurePK)object;
		return storedProcedureName.equals(pk.storedProcedureName) && restoredDatabase.equals(pk.restoredDatabase);
	}

	@Override
	public int hashCode()
	{
		// Null parts count as 0, so a key with both parts null hashes to 0; otherwise the result
		// is 31 times the name's hash plus the database's hash.
		int result = storedProcedureName == null ? 0 : storedProcedureName.hashCode();
		result = 31 * result + (restoredDatabase == null ? 0 : restoredDatabase.hashCode());
		return result;
	}
}
