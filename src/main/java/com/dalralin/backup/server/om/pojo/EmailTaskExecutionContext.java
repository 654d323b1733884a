package com.dalralin.backup.server.om.pojo;

public class EmailTaskExecutionContext extends TaskExecutionContext
{
  static final long serialVersionUID = 1L;
  public static final String EMAIL_SPEC_KEY = "emailSpec";
  public static final String EMAIL_STATS_KEY = "emailStats";

  public EmailTaskExecutionContext()
  {
    super();
  }

  public EmailTaskExecutionContext( TaskInstance taskInstance, TaskSchedule taskSchedule )
  {
    super( taskInstance, taskSchedule );
  }

}
