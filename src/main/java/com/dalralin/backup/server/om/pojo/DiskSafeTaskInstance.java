/*
 * Adds a disk safe pointer to the agent-bearing task instance, so instances hold both references.
 * Neither constructor here sets the pointer, so it stays unset until setDiskSafePointer is called.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

/**
 * Task Instance that involves both a Agent as well as a DiskSafePointer.
 */
public class DiskSafeTaskInstance extends AgentTaskInstance 
{
  private static final long serialVersionUID = 1L;

  protected DiskSafePointer diskSafePointer;

  public DiskSafeTaskInstance()
  {
    super();
  }

  public DiskSafeTaskInstance( UUID taskInstanceID )
  {
    super( taskInstanceID );
  }

  public DiskSafePointer getDiskSafePointer()
  {
    return diskSafePointer;
  }

  public void setDiskSafePointer( DiskSafePointer diskSafePointer )
  {
    this.diskSafePointer = diskSafePointer;
  }

  /**
   * Returns true exactly when a non-null pointer is held, so setting null makes it false again.
   */
  public boolean isDiskSafePointerSet()
  {
    if ( diskSafePointer == null )
      return false;

    return true;
  }

}
