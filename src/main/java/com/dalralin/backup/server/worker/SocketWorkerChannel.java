/*
 * Socket channel to an agent with no task attached. Each agent log message is written to the
 * server log at its own severity, tagged with this channel's host, and the first 100 messages of
 * any severity are kept in a list that callers read directly.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.entity.Agent;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class SocketWorkerChannel extends BaseSocketWorkerChannel {
	private static final Logger logger = LoggerFactory.getLogger(SocketWorkerChannel.class);
	
	@I18NMessage("AGENT({0}): {1}")
	public static final String AGENT_LOG_FILE_MESSAGE = "Messages.Main.agent-log-file-message";
	
	List<CommonProto.LogMessage> _agentMessageList = null;
	

	public SocketWorkerChannel(Agent agent) {
		super(agent.getHostname(), agent.getPortNumber());
		_agentMessageList = new ArrayList<CommonProto.LogMessage>();
	}

	@Override
    void logAgentMessage(CommonProto.LogMessage message) {
		
		// log to master logs
		if (message.getSeverity() == CommonProto.LogMessage.eSeverity.Error && logger != null) {
			logger.error(AGENT_LOG_FILE_MESSAGE, this.getHost(), message.getMessage() );
		}
		if (message.getSeverity() == CommonProto.LogMessage.eSeverity.Warn && logger != null) {
			logger.warn(AGENT_LOG_FILE_MESSAGE, this.getHost(), message.getMessage() );
		}
		if (message.getSeverity() == CommonProto.LogMessage.eSeverity.Info && logger != null) {
			logger.info(AGENT_LOG_FILE_MESSAGE, this.getHost(), message.getMessage());
		}
		if (message.getSeverity() == CommonProto.LogMessage.eSeverity.Trace && logger != null) {
			logger.trace(AGENT_LOG_FILE_MESSAGE, this.getHost(), message.getMessage());
		}
		
		// Collect log messages from agent
		if (_agentMessageList.size() < 100) {
			_agentMessageList.add(message);
		}
	}
	/**
	 * Returns the live list rather than a copy, so changes made by the caller show up here.
	 */
	public List<CommonProto.LogMessage> getAgentMessageList() {
		return _agentMessageList;
	}
}
