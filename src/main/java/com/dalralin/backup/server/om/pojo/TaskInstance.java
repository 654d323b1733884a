/*
 * Holds a configured task in memory: name, description, enabled flag and the Task class to run,
 * with a UUID made at construction when none is given. TaskExecutionContextFactory reads the task
 * class to choose an execution context, and equals and hashCode use the id alone.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * A configured task: which task class runs, under which name.
 */
public class TaskInstance implements IPOJO<com.dalralin.backup.server.om.entity.TaskInstance, UUID, UUID>
{
  private static final long serialVersionUID = 1L;

  protected UUID id;
  protected String name;
  protected String description;
  /**
   * New instances start enabled.
   */
  protected Boolean enabled = true;
  protected Class<? extends Task> taskClass;

  public TaskInstance()
  {
    this( null );
  }

  public TaskInstance( UUID taskInstanceID )
  {
    // A null id is replaced by a random UUID, so the id is set from construction on.
    if ( taskInstanceID == null )
      taskInstanceID = UUID.randomUUID();

    this.id = taskInstanceID;
  }

  public UUID getId()
  {
    return id;
  }

  public void setId( UUID id )
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public Boolean getEnabled()
  {
    return enabled;
  }

  public void setEnabled( Boolean enabled )
  {
    this.enabled = enabled;
  }

  public Class<? extends Task> getTaskClass()
  {
    return taskClass;
  }

  /**
   * TaskExecutionContextFactory compares this class for exact equality, so a subclass of a known
   * task gets the base context.
   */
  public void setTaskClass( Class<? extends Task> taskClass )
  {
    this.taskClass = taskClass;
  }

  /**
   * Two instances with the same id are equal whatever their other fields hold.
   */
  @Override
  public boolean equals( Object o )
  {
    if ( o == null || !( o instanceof TaskInstance ) )
      return false;

    return id.equals( ( (TaskInstance) o ).getId() );
  }

  @Override
  public int hashCode()
  {
    return id.hashCode();
  }

}
