/*
 * Extends the file-restore execution context, so it inherits that class's restore spec and stats
 * key names alongside its own. It adds no fields or behavior beyond constructors that delegate to
 * the parent.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class DatabaseRestoreTaskExecutionContext extends RestoreFilesTaskExecutionContext
{
  public static final String DBRESTORE_SPEC_KEY = "databaseRestoreSpec";
  public static final String DBRESTORE_STATS_KEY = "databaseRestoreStats";
  /**
   * Holds the same string as the inherited RESTORE_STATS_KEY, so both constant names refer to one
   * key.
   */
  public static final String FILE_RESTORE_STATS_KEY = "fileRestoreStats";
  static final long serialVersionUID = 1L;

  public DatabaseRestoreTaskExecutionContext()
  {
    super();
  }
  
  public DatabaseRestoreTaskExecutionContext( UUID taskExecutionContextID )
  {
    super( taskExecutionContextID );
  }
  
  public DatabaseRestoreTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }
  
}
