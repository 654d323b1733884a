/*
 * POJO for a merged recovery point, keyed by a composite ID made of an execution context and a
 * recovery point number. It also carries a creation timestamp, an opaque stats value and a state.
 * Constructors either build that ID from its two parts or take one ready-made, and equality is
 * decided by the ID alone.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;

import java.io.Serializable;
import java.util.Date;

public class MergedRecoveryPoint implements IPOJO<com.dalralin.backup.server.om.entity.MergedRecoveryPoint,com.dalralin.backup.server.om.entity.MergedRecoveryPointID,MergedRecoveryPointID>
{
  static final long serialVersionUID = 1L;
  
  protected MergedRecoveryPointID id;
  protected Date createdOnTimestamp;
  /**
   * Any Serializable value is accepted; this class stores and returns it without inspecting it.
   */
  private Serializable stats;
  protected MergedRecoveryPointState state;

  public MergedRecoveryPoint()
  {

  }

  public MergedRecoveryPoint( MergedRecoveryPointID mergedRecoveryPointID )
  {
    this.id = mergedRecoveryPointID;
  }

  public MergedRecoveryPoint( TaskExecutionContext taskExecutionContext, Long recoveryPointID )
  {
    this();
    // The composite ID is built here from the two arguments, so the three- and four-argument
    // constructors never leave id unset.
    this.id = new MergedRecoveryPointID( taskExecutionContext, recoveryPointID );
  }

  public MergedRecoveryPoint( TaskExecutionContext taskExecutionContext, Long recoveryPointID, Date createdOnTimestamp )
  {
    // Reuses the two-argument constructor to build the ID, then records the timestamp.
    this( taskExecutionContext, recoveryPointID );
    this.createdOnTimestamp = createdOnTimestamp;
  }

  public MergedRecoveryPointID getId()
  {
    return id;
  }

  public void setId( MergedRecoveryPointID id )
  {
    this.id = id;
  }

  public Date getCreatedOnTimestamp()
  {
    return createdOnTimestamp;
  }

  public void setCreatedOnTimestamp( Date createdOnTimestamp )
  {
    this.createdOnTimestamp = createdOnTimestamp;
  }

  public Serializable getStats()
  {
    return stats;
  }

  public void setStats( Serializable stats )
  {
    this.stats = stats;
  }

  public MergedRecoveryPointState getState()
  {
    return state;
  }

  public void setState( MergedRecoveryPointState state )
  {
    this.state = state;
  }

  @Override
  public boolean equals( Object object ) 
  { 
    // instanceof is already false for null, so the explicit null test only spells the rule out;
    // subclass instances pass the check.
    if ( object == null || !(object instanceof MergedRecoveryPoint) ) 
      return false;
    
    // Two points are equal when their IDs match, whatever their timestamps, stats or states.
    return this.id.equals( ((MergedRecoveryPoint) object).getId() );
  }
  
}
