/*
 * Task execution context subtype that adds no state of its own. It only forwards each constructor
 * form to its parent and declares string constants used as key names.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class BareMetalRestoreTaskExecutionContext extends TaskExecutionContext
{
  static final long serialVersionUID  = 1L;
  public static final String BMR_SPEC_KEY = "bareMetalRestoreSpec";
  public static final String BMR_STATS_KEY = "bareMetalRestoreStats";
  /**
   * The encryption, compression type and compression level strings are identical to those declared
   * in the merge and policy context classes, so each class's constant names the same key.
   */
  public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
  public static final String COMPRESSION_TYPE_KEY = "compressionType";
  public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";

  public BareMetalRestoreTaskExecutionContext()
  {
    super();
  }

  public BareMetalRestoreTaskExecutionContext( UUID taskExecutionContextID )
  {
    super( taskExecutionContextID );
  }

  public BareMetalRestoreTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }

}
