/*
 * Execution context subtype with no added state. It forwards all three constructor forms to its
 * parent and declares the key names for an email spec and its stats.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class EmailTaskExecutionContext extends TaskExecutionContext
{
  static final long serialVersionUID = 1L;
  public static final String EMAIL_SPEC_KEY = "emailSpec";
  public static final String EMAIL_STATS_KEY = "emailStats";

  public EmailTaskExecutionContext()
  {
    super();
  }

  public EmailTaskExecutionContext( UUID taskExecutionContextID )
  {
    super( taskExecutionContextID );
  }

  public EmailTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }

}
