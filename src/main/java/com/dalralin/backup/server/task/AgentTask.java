/*
 * Task type that also exposes an Agent through getAgent.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.task.Task;

public interface AgentTask extends Task {

	Agent getAgent();
	
}
