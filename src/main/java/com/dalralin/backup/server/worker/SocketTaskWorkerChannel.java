/*
 * Socket channel to an agent that is bound to one backup task. Each agent log message is handed to
 * the task, and the error and warning entries the task returns are kept in a capped list that
 * callers drain for alerts. Opening the channel also passes the task's signal to the inherited
 * timer.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.task.BaseAgentTask;

import java.util.ArrayList;
import java.util.List;

public class SocketTaskWorkerChannel extends BaseSocketWorkerChannel {

	private BaseAgentTask _task;

	List<TaskLogMessage> _agentMessageList = null;

	public SocketTaskWorkerChannel(BaseAgentTask task) {
		super(task.getAgent().getHostname(), task.getAgent().getPortNumber());
		_task = task;
		_agentMessageList = new ArrayList<TaskLogMessage>();
	}

	/**
	 * Variant that reaches the agent at a given host and port instead of the ones stored on the
	 * task's agent.
	 */
	public SocketTaskWorkerChannel(BaseAgentTask task, String hostname, Integer portNumber) {
		super(hostname, portNumber);
		_task = task;
		_agentMessageList = new ArrayList<TaskLogMessage>();
	}

	@Override
	public void open() throws AgentWorkerException {
		super.open();
		timer.setTaskSignal(_task.getTaskExecutionContext().getTaskSignal());
	}

	public BaseAgentTask getTask() {
		return _task;
	}

	@Override
	void logAgentMessage(CommonProto.LogMessage message) {
		// Every message goes to the task first, whatever its severity; only the filtering below
		// decides what is kept.
		TaskLogMessage taskMessage = _task.agentLogMessage(message);
		
		// Collect error/warn messages from agent
		if (message.getSeverity() == CommonProto.LogMessage.eSeverity.Error
				|| message.getSeverity() == CommonProto.LogMessage.eSeverity.Warn) {
			
			// Once the cap is reached, later errors and warnings are dropped from this list but
			// were still passed to the task above.
			if (_agentMessageList.size() < MAX_AGENT_LOG_MESSAGES_TO_KEEP_FOR_ALERTS) {
				_agentMessageList.add(taskMessage);
			}
		}
	}

	/**
	 * Hands back a copy before clearing, so the caller's list survives the clear and the next
	 * batch starts empty.
	 */
	public List<TaskLogMessage> getAndClearAgentTaskLogMessages() {
		ArrayList<TaskLogMessage> l = new ArrayList<TaskLogMessage>(_agentMessageList);
		_agentMessageList.clear();
		return l;
	}

}
