/*
 * Execution context subtype for file restores that only declares spec and stats key names and
 * forwards its constructors. The database restore context extends it and inherits these keys.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class RestoreFilesTaskExecutionContext extends TaskExecutionContext
{

  public static final String RESTORE_SPEC_KEY = "fileRestoreSpec";
  public static final String RESTORE_STATS_KEY = "fileRestoreStats";
  static final long serialVersionUID = 1L;

  public RestoreFilesTaskExecutionContext()
  {
    super();
  }

  public RestoreFilesTaskExecutionContext( UUID taskExecutionContextID )
  {
    super( taskExecutionContextID );
  }

  public RestoreFilesTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }
}
