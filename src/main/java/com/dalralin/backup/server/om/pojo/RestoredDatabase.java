/*
 * Per-database restore record keyed by a composite of execution context and database name. It
 * holds an optional alert, a collection of error log messages and two success flags. The context
 * and name accessors read and write through the key object rather than separate fields, and
 * equality follows the key.
 */
package com.dalralin.backup.server.om.pojo;

import java.util.ArrayList;
import java.util.Collection;

public class RestoredDatabase implements IPOJO<com.dalralin.backup.server.om.entity.RestoredDatabase,com.dalralin.backup.server.om.entity.RestoredDatabasePK,RestoredDatabasePK>
{
  static final long serialVersionUID = 1L;

  protected RestoredDatabasePK id;
  protected TaskAlert alert = null;
  /**
   * Starts as an empty ArrayList, so callers can add messages without first setting a collection.
   */
  protected Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();
  /**
   * Both flags start false and stay false until a setter changes them.
   */
  protected Boolean successful = false;
  protected Boolean allChildrenSuccessful = false;

  public RestoredDatabase()
  {
    // Passing nulls still creates a key object, which the delegating context and name accessors
    // below need in order to have somewhere to read and write.
    this( null, null );
  }

  public RestoredDatabase( TaskExecutionContext taskExecutionContext, String databaseName )
  {
    this.id = new RestoredDatabasePK( taskExecutionContext, databaseName );
  }

  public RestoredDatabasePK getId()
  {
    return id;
  }

  public void setId( RestoredDatabasePK id )
  {
    this.id = id;
  }

  public TaskExecutionContext getTaskExecutionContext()
  {
    // Reads through id, so after setId replaces the key this returns the new key's context.
    return this.id.getTaskExecutionContext();
  }

  public void setTaskExecutionContext( TaskExecutionContext taskExecutionContext )
  {
    this.id.setTaskExecutionContext( taskExecutionContext );
  }

  public String getDatabaseName()
  {
    return this.id.getDatabaseName();
  }

  public void setDatabaseName( String databaseName )
  {
    this.id.setDatabaseName( databaseName );
  }

  public TaskAlert getAlert()
  {
    return alert;
  }

  public void setAlert( TaskAlert alert )
  {
    this.alert = alert;
  }

  public Collection<TaskLogMessage> getErrorLogMessages()
  {
    return errorLogMessages;
  }

  public void setErrorLogMessages( Collection<TaskLogMessage> errorLogMessages )
  {
    this.errorLogMessages = errorLogMessages;
  }

  public Boolean getSuccessful()
  {
    // A null stored through setSuccessful is turned into false here and written back, so this
    // getter never returns null.
    if ( this.successful == null )
    {
      successful = false;
    }

    return successful;
  }

  public void setSuccessful( Boolean successful )
  {
    this.successful = successful;
  }

  public Boolean getAllChildrenSuccessful()
  {
    // Applies the same null-to-false rule as getSuccessful, storing false back into the field.
    if ( this.allChildrenSuccessful == null )
    {
      allChildrenSuccessful = false;
    }

    return allChildrenSuccessful;
  }

  public void setAllChildrenSuccessful( Boolean allChildrenSuccessful )
  {
    this.allChildrenSuccessful = allChildrenSuccessful;
  }

  @Override
  public boolean equals( Object object ) 
  { 
    if ( object == null || !(object instanceof RestoredDatabase) ) 
      return false;
    
    // Records with the same key are equal even when their alerts, messages or flags differ.
    return this.id.equals( ((RestoredDatabase) object).getId() );
  }
  
}
