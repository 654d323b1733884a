/*
 * Composite key of a restored database and a procedure name. Its text form is the name, a colon,
 * then the database key's own text, which fromString parses back by resolving the database through
 * EntityManagerFacade. Equality compares both parts, and hashCode combines both.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

public class RestoredStoredProcedurePK implements Serializable
{
  static final long serialVersionUID = 1L;

  protected RestoredDatabase restoredDatabase;
  protected String storedProcedureName;

  public RestoredStoredProcedurePK()
  {
  }

  public RestoredStoredProcedurePK( RestoredDatabase restoredDatabase, String storedProcedureName )
  {
    this.restoredDatabase = restoredDatabase;
    this.storedProcedureName = storedProcedureName;
  }

  public RestoredDatabase getRestoredDatabase()
  {
    return restoredDatabase;
  }

  public void setRestoredDatabase( RestoredDatabase restoredDatabase )
  {
    this.restoredDatabase = restoredDatabase;
  }

  public String getStoredProcedureName()
  {
    return storedProcedureName;
  }

  public void setStoredProcedureName( String storedProcedureName )
  {
    this.storedProcedureName = storedProcedureName;
  }

  @Override
  public String toString()
  {
    // The nested key's text adds its own colon, so the full form is name:databaseName:contextID.
    return storedProcedureName + ":" + restoredDatabase.getId();
  }
  
  public static RestoredStoredProcedurePK fromString( String pkValue )
  {
    // Limit 2 splits only at the first colon, leaving the database key text whole for
    // RestoredDatabasePK.fromString; for example p1:sales:X gives name p1 and rest sales:X.
    String[] parts = pkValue.split( ":", 2 );
    RestoredDatabase restoredDatabase = EntityManagerFacade.findPOJO( RestoredDatabase.class, RestoredDatabasePK.fromString( parts[ 1 ] ) );
    return new RestoredStoredProcedurePK( restoredDatabase, parts[ 0 ] );
  }
  
  @Override
  public boolean equals( Object o )
  {
    if ( o == null ) return false;
    if ( !( o instanceof RestoredStoredProcedurePK ) )
      return false;
    RestoredStoredProcedurePK other = (RestoredStoredProcedurePK) o;
    return storedProcedureName.equals( other.storedProcedureName ) && restoredDatabase.equals( other.restoredDatabase );
  }

  @Override
  public int hashCode()
  {
    // Null parts count as 0; the name's hash is multiplied by 31 before the database's hash is
    // added.
    return 31 * ( storedProcedureName == null ? 0 : storedProcedureName.hashCode() ) + ( restoredDatabase == null ? 0 : restoredDatabase.hashCode() );
  }
}
