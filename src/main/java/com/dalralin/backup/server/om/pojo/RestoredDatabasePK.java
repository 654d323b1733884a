/*
 * Composite key of an execution context and a database name for a restored database. Its text form
 * is name, colon, then context ID, which fromString turns back into a key by looking the context
 * up through EntityManagerFacade. Equality needs both parts to match, while hashCode uses the name
 * only; that stays consistent with equals because equal keys share a name.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

public class RestoredDatabasePK implements Serializable
{
  static final long serialVersionUID = 1L;

  protected TaskExecutionContext taskExecutionContext;
  protected String databaseName;

  public RestoredDatabasePK()
  {
  }

  public RestoredDatabasePK( TaskExecutionContext taskExecutionContext, String databaseName )
  {
    this.taskExecutionContext = taskExecutionContext;
    this.databaseName = databaseName;
  }

  public TaskExecutionContext getTaskExecutionContext()
  {
    return taskExecutionContext;
  }

  public void setTaskExecutionContext( TaskExecutionContext taskExecutionContext )
  {
    this.taskExecutionContext = taskExecutionContext;
  }

  public String getDatabaseName()
  {
    return databaseName;
  }

  public void setDatabaseName( String databaseName )
  {
    this.databaseName = databaseName;
  }

  @Override
  public String toString()
  {
    return databaseName + ":" + taskExecutionContext.getId();
  }
  
  public static RestoredDatabasePK fromString( String pkValue )
  {
    // Splits at every colon, so piece 0 is the name and piece 1 the context ID only when the name
    // has no colon; for example sales:X gives name sales.
    String[] parts = pkValue.split( ":" );
    TaskExecutionContext taskExecutionContext = EntityManagerFacade.findPOJO( TaskExecutionContext.class, UUID.fromString( parts[ 1 ] ) );
    return new RestoredDatabasePK( taskExecutionContext, parts[ 0 ] );
  }
  
  @Override
  public boolean equals( Object o )
  {
    if ( o == null ) return false;
    if ( !( o instanceof RestoredDatabasePK ) )
      return false;
    RestoredDatabasePK other = (RestoredDatabasePK) o;
    return databaseName.equals( other.databaseName ) && taskExecutionContext.equals( other.taskExecutionContext );
  }

  @Override
  public int hashCode()
  {
    return databaseName.hashCode();
  }
}
