/*
 * Execution context subtype declaring the key names for a data protection policy run, including a
 * device list, the current device and that device's start time. Otherwise it delegates every
 * constructor to its parent.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class PolicyTaskExecutionContext extends TaskExecutionContext
{
  public static final String DPP_SPEC_KEY = "dataProtectionPolicySpec";
  public static final String DPP_STATS_KEY = "dataProtectionPolicyStats";
  /**
   * These are the same three strings as the matching constants in the merge and bare-metal restore
   * contexts, so either class's constant names one key.
   */
  public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
  public static final String COMPRESSION_TYPE_KEY = "compressionType";
  public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";
  public static final String DEVICE_LIST_KEY = "deviceList";
  public static final String CURRENT_DEVICE_KEY = "currentDevice";
  public static final String CURRENT_DEVICE_START_TIME_KEY = "currentDeviceStartTime";

  static final long serialVersionUID = 1L;

  public PolicyTaskExecutionContext()
  {
    super();
  }

  public PolicyTaskExecutionContext( UUID taskExecutionContextID )
  {
    super( taskExecutionContextID );
  }

  public PolicyTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }

}
