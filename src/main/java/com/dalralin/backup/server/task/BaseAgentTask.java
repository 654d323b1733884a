/*
 * Base for tasks that work against one backup agent over a socket. setUp takes the agent from the
 * context's AgentTaskInstance. connectAndAuthenticate then opens a SocketTaskWorkerChannel to the
 * host and port that hostMode selects, and runs an AgentAuthenticationWorker on it, which records
 * the OS flags and recovery mode. When the agent's OS type or public key is not yet known, the
 * reported values are stored on it. Each log method prefixes its text with the agent's hostname
 * and the task description. Each TaskAlert-taking alert override also attaches the severe agent
 * messages held by the channel. closeConnection ends the session.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.AgentTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.worker.AgentAuthenticationWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.SocketTaskWorkerChannel;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.util.LocalizedException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseAgentTask extends BaseTask implements AgentTask, TaskConstants 
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger( BaseAgentTask.class );
	
	@I18NMessage("Disconnecting from agent failed")
	public static final String DISCONNECT_AGENT_FAILED_ALERT = "Alerts.Main.disconnect-agent-failed";
	
	@I18NMessage("Error closing socket: {0}")
	public static final String ERROR_CLOSING_SOCKET_CHANNEL = "Errors.Main.error-closing-socket-channel";
	
	@I18NMessage("Attempting to connect to agent {0} at port {1}")
	public static final String CONNECTING_TO_AGENT_ON_PORT = "Messages.Main.connecting-to-agent-at-port";

	@I18NMessage("Connected to agent {0} at port {1} successfully")
	public static final String CONNECTED_TO_AGENT_ON_PORT_SUCCESSFULLY = "Messages.Main.connecting-to-agent-at-port-successfully";
	
	@I18NMessage("Connecting to agent failed")
	public static final String CONNECT_AGENT_FAILED_ALERT = "Alerts.Main.connect-agent-failed";
	
	@I18NMessage("Authenticating with agent failed")
	public static final String AUTHENTICATE_AGENT_FAILED_ALERT = "Alerts.Main.authenticate-agent-failed";
	
	@I18NMessage("TASK({0}-{1})-AGENT: {2}")
	public static final String AGENT_TASK_LOG_MESSAGE = "Messages.Errors.Main.base-agent-task-log-message";
	
	@I18NMessage("TASK({0}-{1}): {2}")
	public static final String BASE_AGENT_TASK_LOG_MESSAGE = "Messages.Main.base-task-log-message";
	
	@I18NMessage("Authenticating with agent")
	public static final String AUTHENTICATING_AGENT = "Messages.Main.authenticating-agent";
	
	@I18NMessage("Agent's OS type does not match the stored OS type (stored: {0}, agent: {1})")
	public static final String AGENT_OS_TYPE_DOES_NOT_MATCH_STORED = "Errors.Main.agent-os-type-does-not-match-stored";
	
	/**
	 * Chooses what getConnectionHostname and getConnectionPort return, and which stored public key
	 * authenticate supplies. ALTERNATE_HOSTNAME supplies no key and forces requireRecoveryMode.
	 */
	public enum HostMode
	{
		/**
		 * Connect the original agent's host at its port.
		 */
		ORIGINAL,
		/**
		 * Connect the alternate agent's host at its port.
		 */
		ALTERNATE_AGENT,
		/**
		 * Connect the alternate hostname at the alternate port.
		 */
		ALTERNATE_HOSTNAME,
	}
	
	/**
	 * Filled by setUp. It must be non-null before any log method runs, since each one reads
	 * getAgent().getHostname().
	 */
	protected Agent agent;
		
	/**
	 * Read only when hostMode is ALTERNATE_AGENT. In that mode authenticate throws
	 * IllegalStateException if it is still null.
	 */
	protected Agent alternateAgent = null;
	
	protected String alternateHostname = null;
	
	/**
	 * Read only in ALTERNATE_HOSTNAME mode. It must then be non-null, because initChannel calls
	 * toString on the port.
	 */
	protected Integer alternatePort = null;
	
	protected HostMode hostMode = HostMode.ORIGINAL;
	
	/**
	 * Passed to the authentication worker. authenticate sets it to true in ALTERNATE_HOSTNAME mode
	 * and never clears it.
	 */
	protected boolean requireRecoveryMode = false;
	
	/**
	 * Stays null until authenticate has run the worker successfully.
	 */
	protected Boolean inRecoveryMode;
	
	protected SocketTaskWorkerChannel channel;
	
	protected CommonProto.SystemVersionInfo.OsFlags osFlags;
	
	/**
	 * Context data key under which setUp stores the agent.
	 */
	public static final String AGENT_DETAILS_KEY = "agentDetails";
	
	public BaseAgentTask( TaskExecutionContext ctx )
	{
		super( ctx );
	}
	
	/**
	 * Gets the agent being worked on.
	 */
	@Override
	public Agent getAgent()
	{
		return agent;
	}

	/**
	 * Sets the agent being worked on.
	 */
	public void setAgent(Agent agent)
	{
		this.agent = agent;
	}

	/**
	 * Gets an alternate agent to connect for which the commands are based.
	 */
	public Agent getAlternateAgent()
	{
		return alternateAgent;
	}
	
	/**
	 * Sets an alternate agent to connect for which the commands are based.
	 */
	public void setAlternateAgent(Agent alternateAgent)
	{
		this.alternateAgent = alternateAgent;
	}

	/**
	 * Falls back to the original agent for ORIGINAL and for any mode without its own case.
	 */
	protected String getConnectionHostname()
	{
		switch( hostMode )
		{
		case ALTERNATE_AGENT:
			return alternateAgent.getHostname();
		case ALTERNATE_HOSTNAME:
			return alternateHostname;
		default:
			return agent.getHostname();
		}
	}
	
	protected Integer getConnectionPort()
	{
		switch( hostMode )
		{
		case ALTERNATE_AGENT:
			return alternateAgent.getPortNumber();
		case ALTERNATE_HOSTNAME:
			return alternatePort;
		default:
			return agent.getPortNumber();
		}
	}
	

	@Override
	protected void logInfo(String msgString, Serializable ... params)
	{
		// Fills BASE_AGENT_TASK_LOG_MESSAGE. For example, host "srv1", task description "D" and
		// text "done" give "TASK(srv1-D): done".
		if( logger != null )
			logger.info( BASE_AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()),  logger.getMsgString(msgString, (Object[])params));
	}

	@Override
	protected void logWarn(String msgString, Serializable ... params)
	{
		if( logger != null )
			logger.warn( BASE_AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()),  logger.getMsgString(msgString, (Object[])params));
	}

	@Override
	protected void logError(String msgString, Serializable ... params)
	{
		if( logger != null )
			logger.error( BASE_AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()),  logger.getMsgString(msgString, (Object[])params));
	}

	@Override
	protected void logErrorException(LocalizedException e,
			String msgString, Serializable ... params)
	{
		if( logger != null )
			logger.error( e, BASE_AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()),  logger.getMsgString(msgString, (Object[])params));
	}

	protected void logAgentInfo(String msg)
	{
		// Uses the AGENT_TASK_LOG_MESSAGE pattern, which adds "-AGENT" to the prefix, and trims
		// surrounding whitespace from the agent's text.
		if( logger != null )
			// Agent text messages are passed through as is, without localization
			logger.info( AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()), msg.trim() );
	}
	
	protected void logAgentWarn(String msg)
	{
		if( logger != null )
			logger.warn( AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()), msg.trim() );
	}

	protected void logAgentError(String msg)
	{
		if( logger != null )
			logger.error( AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()), msg.trim() );
	}

	protected void logAgentTrace(String msg)
	{
		if( logger != null )
			logger.trace( AGENT_TASK_LOG_MESSAGE, getAgent().getHostname(), getTaskLogDescription(getTaskExecutionContext()), msg.trim() );
	}

	/**
	 * Maps severity to a level: Error to SEVERE, Warn to WARNING, Trace to CONFIG, and anything
	 * else to INFO. It logs the text, then persists it unless the level is CONFIG. It returns null
	 * when ctx is null or the message is a trace.
	 */
	public TaskLogMessage agentLogMessage(CommonProto.LogMessage msg)
	{
		TaskLogMessage message = null;
		
		if( ctx != null )
		{
			Level msgLevel = null;
			switch( msg.getSeverity() )
			{
			case Error:
				msgLevel = Level.SEVERE;
				logAgentError(msg.getMessage());
				break;
			case Warn:
				msgLevel = Level.WARNING;
				logAgentWarn(msg.getMessage());
				break;
			case Trace:
				msgLevel = Level.CONFIG;
				logAgentTrace(msg.getMessage());
				break;
			default:
			{
				msgLevel = Level.INFO;
				logAgentInfo(msg.getMessage());
			}
			}
			
			// Trace messages are only logged, not stored
			if( msgLevel != Level.CONFIG )
			{
				// Stores the same trimmed text that was logged, stamped with the current time.
				message = TaskFacade.newAgentLogMessage(ctx, msgLevel, new Date(), msg.getMessage().trim());
				try
				{
					EntityManagerFacade.persistPOJO(message);
				}
				catch( PersistenceException e )
				{
					// A failed save is only logged; the unsaved message is still returned.
					logger.error(e, "Messages.Main.could-not-save-log-message-to-om");
				}
			}
		}
		
		return message;
	}
	
	@Override
	protected void setUp()
	{
		super.setUp();

		//Get agent from context
		AgentTaskInstance agentInst = null;
		try
		{
			// A non-agent task instance fails this cast, and the failure is rethrown as an
			// unchecked RuntimeException.
			agentInst = (AgentTaskInstance) ctx.getTaskInstance();
			agent = agentInst.getAgent();
		}
		catch( ClassCastException cce )
		{
			throw new RuntimeException("Task is not an agent task",cce);
		}
		
		
		setContextData(AGENT_DETAILS_KEY, agent);

		//Set the agent for the alerts
		ctx.setAgent(agent);
	}
	
	/**
	 * Returns true only when open succeeded. An AgentWorkerException is turned into a
	 * connect-failed alert and false. The interrupt check runs before the attempt and again after
	 * it, whatever its outcome.
	 */
	protected boolean initChannel() throws InterruptedException
	{
		boolean opened = false;
		
		String host = this.getConnectionHostname();
		Integer port = this.getConnectionPort();
		
		checkInterrupt();
		
		setRunningStatusAndLogInfo(CONNECTING_TO_AGENT_ON_PORT, host, port.toString());
		
		try
		{	
			// Replaces any earlier channel held in the field; that earlier channel is not closed
			// here.
			channel = new SocketTaskWorkerChannel(this, host, port);
			channel.open();
			opened = true;
			setRunningStatusAndLogInfo(CONNECTED_TO_AGENT_ON_PORT_SUCCESSFULLY, host, port.toString());
		}
		catch( AgentWorkerException e )
		{
			alertErrorWithException(e, CONNECT_AGENT_FAILED_ALERT, "Errors.Main.connecting-to-agent-at-port-failed", host, port.toString());
		}
		
		checkInterrupt();
		
		return opened;
	}
	
	/**
	 * Does nothing when there is no channel or the channel yields no messages.
	 */
	protected void addAgentLogMessagesToAlert( AppendedAlertData appendedAlertData )
	{
		if( channel == null )
			return;

		List<TaskLogMessage> agentMessages =  channel.getAndClearAgentTaskLogMessages();
		
		if( agentMessages.isEmpty() )
			return;
		
		try
		{
			// The merged alert returned by mergePOJO replaces the one in appendedAlertData. The
			// messages below are attached to that instance, and callers receive it.
			appendedAlertData.setAlert( EntityManagerFacade.mergePOJO(appendedAlertData.getAlert()) );

			// Only severe agent messages are attached to the alert
			for( TaskLogMessage msg : agentMessages )
			{
				// Only SEVERE messages are attached; messages at other levels in the list are not
				// added.
				if( msg.getMessageLevel() == Level.SEVERE )
				{
					TaskFacade.addAlertLogMessage(appendedAlertData.getAlert(), msg);
					appendedAlertData.addNewLogMessage(msg);
				}
			}
		}
		catch( PersistenceException e )
		{
			this.logErrorException(e, "Messages.Main.could-not-save-alert-to-om");
		}
	}

	@Override
	public AppendedAlertData alertErrorWithException( LocalizedException cause, TaskAlert alert, String msg, Serializable ... msgArgs )
	{
		// super runs first so the alert exists before agent messages are appended to it. The same
		// order holds in alertError and alertWarn.
		AppendedAlertData data = super.alertErrorWithException(cause, alert, msg, msgArgs);
		addAgentLogMessagesToAlert( data );
		return data;
	}
	
	@Override
	public AppendedAlertData alertError(TaskAlert alert, String msg, Serializable ...msgArgs)
	{
		AppendedAlertData data = super.alertError(alert, msg, msgArgs);
		addAgentLogMessagesToAlert( data );
		return data;
	}
	
	@Override
	public AppendedAlertData alertWarn(TaskAlert alert, String msg, Serializable ...msgArgs)
	{
		AppendedAlertData data = super.alertWarn(alert, msg, msgArgs);
		addAgentLogMessagesToAlert( data );
		return data;
	}

	/**
	 * Returns false, after raising an alert, when the worker throws WorkerException. Failing to
	 * save the agent still counts as success.
	 */
	protected boolean authenticate() throws InterruptedException
	{
		boolean ok = false;
		
		checkInterrupt();
		
		setRunningStatus(AUTHENTICATING_AGENT);
		try
		{
			BigInteger fieldModulus = null;
			Long fieldExponent = null;
			
			//If this is the original host, then we can supply the modulus and public exponent.
			if( hostMode == HostMode.ORIGINAL )
			{
				fieldModulus = agent.getModulus();
				fieldExponent = agent.getPublicExponent();
			}
			else if( hostMode == HostMode.ALTERNATE_AGENT )
			{
				if( alternateAgent == null )
					throw new IllegalStateException("Alternate agent has not been set.");
				
				fieldModulus = alternateAgent.getModulus();
				fieldExponent = alternateAgent.getPublicExponent();
			}
			else
			{
				// An arbitrary hostname has no stored key, so the agent must be in recovery mode.
				requireRecoveryMode = true;
			}
			
			AgentAuthenticationWorker authWorker = new AgentAuthenticationWorker(ctx, channel, false, requireRecoveryMode, fieldModulus, fieldExponent);
		
			authWorker.run();
			osFlags = authWorker.getOsType();
			// Set before the checks below. If run throws, inRecoveryMode keeps its earlier value,
			// which is null on a first attempt.
			this.setRecoveryMode(authWorker.getRecoveryMode());
			
			// In recovery mode nothing is written back to the agent.
			if( authWorker.getRecoveryMode() == false )
			{
				if( hostMode == HostMode.ORIGINAL || hostMode == HostMode.ALTERNATE_AGENT )
				{
					Agent nagent = hostMode == HostMode.ALTERNATE_AGENT ? alternateAgent : agent;
					
					boolean osTypeChanged = false;
				
					Agent.AgentOSType osType = AgentFacade.convertOSType(osFlags);
					// A null or UNKNOWN stored type is replaced with the converted type. A
					// different known type only raises a warning and keeps the stored value.
					if( nagent.getAgentOSType() == null || nagent.getAgentOSType() == Agent.AgentOSType.UNKNOWN )
					{
						//No known OS type, just store it.
						nagent.setAgentOSType( osType );
						osTypeChanged = true;
					}
					else if( nagent.getAgentOSType() != osType )
					{
						//The agent OS type does not match the stored OS type
						warn(AGENT_OS_TYPE_DOES_NOT_MATCH_STORED, nagent.getAgentOSType(), osType );
					}
					
					boolean publicKeyChanged = false;
					// An existing public key is never overwritten; only a missing one is filled
					// from the worker.
					if( nagent.hasPublicKey() == false )
					{
						//No public key stored, just store it.
						nagent.setModulus(authWorker.getRetrievedModulus());
						nagent.setPublicExponent(authWorker.getRetrievedExponent());
						publicKeyChanged = true;
					}
					
					if( osTypeChanged || publicKeyChanged )
					{
						//Store the agent in the object manager
						try {
							// Saved only when something changed; a save failure is logged and does
							// not fail authentication.
							EntityManagerFacade.merge( nagent );
						} catch (PersistenceException e){
							logger.error(e, "Errors.Main.could-not-save-agent-to-om");
						}
					}
				}
			}
			
			ok = true;
		}
		catch( WorkerException e )
		{
			alertErrorWithException(e, AUTHENTICATE_AGENT_FAILED_ALERT, "Errors.Main.authenticating-with-agent-failed", getConnectionHostname());
		}

		return ok;
	}
	
	/**
	 * Stops at the first failed step. If authentication fails, the channel opened by initChannel
	 * stays open until closeConnection runs.
	 */
	protected boolean connectAndAuthenticate() throws InterruptedException
	{		
		if( !initChannel() )
			return false;
		
		if( !authenticate() )
			return false;
		
		return true;
	}
	
	/**
	 * Does nothing when no channel exists or it is already closed. The channel field is not
	 * cleared afterwards.
	 */
	protected void closeConnection()
	{
		if( channel != null && channel.isOpen() )
		{
			try
			{
				channel.close();
			}
			catch( IOException e )
			{
				// An IOException from close is wrapped and reported as an alert instead of being
				// thrown.
				AgentWorkerException cause = new AgentWorkerException
				(
					e, 
					ERROR_CLOSING_SOCKET_CHANNEL, 
					e.getLocalizedMessage()
				);
				
				assureAlertErrorWithException(cause, DISCONNECT_AGENT_FAILED_ALERT, ERROR_CLOSING_SOCKET_CHANNEL, e.getLocalizedMessage() );
			}
		}
		
	}

	/**
	 * Unboxes inRecoveryMode, so calling this before authenticate has set it throws
	 * NullPointerException.
	 */
	public boolean getRecoveryMode()
	{
		return this.inRecoveryMode;
	}
	
	public void setRecoveryMode(boolean val)
	{
		this.inRecoveryMode = val;
	}
}
