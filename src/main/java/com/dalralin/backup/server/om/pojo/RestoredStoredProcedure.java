/*
 * Per-stored-procedure restore record keyed by a composite of the owning restored database and the
 * procedure name. It also holds the procedure text, a success flag, an optional alert and error
 * log messages. Shorter constructors fill missing arguments with null and end in the
 * three-argument form, so every instance has a key object even without a database.
 */
package com.dalralin.backup.server.om.pojo;

import java.util.ArrayList;
import java.util.Collection;

public class RestoredStoredProcedure implements IPOJO<com.dalralin.backup.server.om.entity.RestoredStoredProcedure,com.dalralin.backup.server.om.entity.RestoredStoredProcedurePK,RestoredStoredProcedurePK>
{
  static final long serialVersionUID = 1L;

  protected RestoredStoredProcedurePK id;
  protected String procedure;
  /**
   * Starts true, unlike the RestoredDatabase flags, which start false.
   */
  protected Boolean successful = true;
  protected TaskAlert alert;
  protected Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();

  public RestoredStoredProcedure()
  {
    // Reaches the three-argument constructor through the one-argument form, giving a key whose
    // database and name are both null.
    this( null );
  }

  public RestoredStoredProcedure( String storedProcedureName )
  {
    this( null, storedProcedureName, null );
  }

  public RestoredStoredProcedure( String storedProcedureName, String procedure )
  {
    this( null, storedProcedureName, procedure );
  }

  public RestoredStoredProcedure( RestoredDatabase restoredDatabase, String storedProcedureName )
  {
    this( restoredDatabase, storedProcedureName, null );
  }

  /**
   * The only constructor that assigns fields; every other constructor routes here.
   */
  public RestoredStoredProcedure( RestoredDatabase restoredDatabase, String storedProcedureName, String procedure )
  {
    this.id = new RestoredStoredProcedurePK( restoredDatabase, storedProcedureName );
    this.procedure = procedure;
  }

  public RestoredStoredProcedurePK getId()
  {
    return id;
  }

  public void setId( RestoredStoredProcedurePK id )
  {
    this.id = id;
  }

  public RestoredDatabase getRestoredDatabase()
  {
    // Database and name live in the key, so these accessors read and write id and reflect any key
    // set through setId.
    return this.id.getRestoredDatabase();
  }

  public void setRestoredDatabase( RestoredDatabase restoredDatabase )
  {
    this.id.setRestoredDatabase( restoredDatabase );
  }

  public String getStoredProcedureName()
  {
    return this.id.getStoredProcedureName();
  }

  public void setStoredProcedureName( String storedProcedureName )
  {
    this.id.setStoredProcedureName( storedProcedureName );
  }

  public String getProcedure()
  {
    return procedure;
  }

  public void setProcedure( String procedure )
  {
    this.procedure = procedure;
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
    return successful;
  }

  public void setSuccessful( Boolean successful )
  {
    this.successful = successful;
  }
  

  @Override
  public boolean equals( Object object ) 
  { 
    if ( object == null || !(object instanceof RestoredStoredProcedure) ) 
      return false;
    
    // Equality ignores procedure text, flag, alert and messages; only the key counts.
    return this.id.equals( ((RestoredStoredProcedure) object).getId() );
  }
  
}
