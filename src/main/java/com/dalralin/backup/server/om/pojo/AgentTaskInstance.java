/*
 * Adds one agent reference to a task instance. The reference is held in a protected field, so
 * subclasses such as the disk safe task instance inherit it, and callers read and replace it
 * through a plain getter and setter.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * A task instance that depends on an agent.
 */
public class AgentTaskInstance extends TaskInstance 
{
  private static final long serialVersionUID = 1L;

  protected Agent agent;

  public AgentTaskInstance()
  {
    super();
  }

  public AgentTaskInstance( UUID taskInstanceID )
  {
    super( taskInstanceID );
  }

  public Agent getAgent()
  {
    return agent;
  }

  public void setAgent( Agent agent )
  {
    this.agent = agent;
  }

}
