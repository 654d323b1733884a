/*
 * Composite key pairing a recovery point number with the execution context it belongs to. Its text
 * form is the number, a colon, then the context ID, and fromString parses that back by looking the
 * context up through EntityManagerFacade. Equality compares both parts, and hashCode mixes both.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

public class MergedRecoveryPointID implements Serializable
{
  static final long serialVersionUID = 1L;

  protected Long recoveryPointID;
  protected TaskExecutionContext taskExecutionContext;

  public MergedRecoveryPointID()
  {
  }

  public MergedRecoveryPointID( TaskExecutionContext taskExecutionContext, Long recoveryPointID )
  {
    this.taskExecutionContext = taskExecutionContext;
    this.recoveryPointID = recoveryPointID;
  }

  public Long getRecoveryPointID()
  {
    return recoveryPointID;
  }

  public void setRecoveryPointID( Long recoveryPointID )
  {
    this.recoveryPointID = recoveryPointID;
  }

  public TaskExecutionContext getTaskExecutionContext()
  {
    return taskExecutionContext;
  }

  public void setTaskExecutionContext( TaskExecutionContext taskExecutionContext )
  {
    this.taskExecutionContext = taskExecutionContext;
  }

  @Override
  public String toString()
  {
    // Example: recovery point 42 in a context whose ID prints as X gives the text 42:X.
    return recoveryPointID + ":" + taskExecutionContext.getId();
  }
  
  public static MergedRecoveryPointID fromString( String pkValue )
  {
    // Piece 0 is the number and piece 1 the context ID; a Long's text never contains a colon, so
    // the number cannot spill into piece 1.
    String[] parts = pkValue.split( ":" );
    // The context is fetched by its UUID rather than rebuilt, so the key holds whatever findPOJO
    // returns for that ID.
    TaskExecutionContext taskExecutionContext = EntityManagerFacade.findPOJO( TaskExecutionContext.class, UUID.fromString( parts[ 1 ] ) );
    return new MergedRecoveryPointID( taskExecutionContext, Long.valueOf( parts[ 0 ] ) );
  }
  
  @Override
  public boolean equals( Object o )
  {
    if ( o == null ) return false;
    if ( !( o instanceof MergedRecoveryPointID ) )
      return false;
    MergedRecoveryPointID other = (MergedRecoveryPointID) o;
    return recoveryPointID.equals( other.recoveryPointID ) && taskExecutionContext.equals( other.taskExecutionContext );
  }

  @Override
  public int hashCode()
  {
    int result = recoveryPointID == null ? 0 : recoveryPointID.hashCode();
    // Combines the two hashes with the usual 31 multiplier; null parts count as 0, so a key with
    // both parts null hashes to 0.
    return 31 * result + ( taskExecutionContext == null ? 0 : taskExecutionContext.hashCode() );
  }
}
