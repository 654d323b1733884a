/*
 * Execution context subtype that adds nothing but constructors delegating to its parent and three
 * constants used as key names.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class MergeRecoveryPointsTaskExecutionContext extends TaskExecutionContext
{
  static final long serialVersionUID = 1L;

  /**
   * These three strings are identical to the encryption and compression keys in the bare-metal
   * restore and policy contexts, so either class's constant names the same key.
   */
  public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
  public static final String COMPRESSION_TYPE_KEY = "compressionType";
  public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";
  
  public MergeRecoveryPointsTaskExecutionContext()
  {
    super();
  }

  public MergeRecoveryPointsTaskExecutionContext( UUID taskExecutionContextID )
  {
    super( taskExecutionContextID );
  }

  public MergeRecoveryPointsTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }

}
