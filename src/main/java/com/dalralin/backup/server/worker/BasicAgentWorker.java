/*
 * Base for server-side workers that carry out one exchange with an agent over an AgentChannel. The
 * default run opens the channel if needed and lets the subclass send its opening request through
 * fire. It then reads messages one at a time and passes each to acceptMessage until getWorkerState
 * reports ERROR or SUCCESS. Helper methods check that a reply is a command response with the
 * expected code, and turn each known unexpected code into an AgentWorkerException with its own
 * message key.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public abstract class BasicAgentWorker extends BaseWorker implements IAgentWorker {
	@I18NMessage("Waiting for response from agent")
	public static final String WAITING_FOR_RESPONSE_FROM_AGENT = "Messages.Main.waiting-for-response-from-agent";
	@I18NMessage("Waiting for agent to accept request")
	public static final String WAITING_FOR_AGENT_TO_ACCEPT_REQUEST = "Messages.Main.waiting-for-agent-to-accept-request";
	
	@I18NMessage("Protocol error, expected command response from agent")
	public static final String PROTOCOL_ERROR_EXPECTED_COMMAND_RESPONSE = "Errors.Main.protocol-error-expected-command-response";
	@I18NMessage("Request was rejected by the agent it is busy with another operation")
	public static final String COMMAND_RESPONSE_BUSY_ERROR = "Errors.Main.command-response-busy-error";		
	@I18NMessage("Request was not recognized by the agent")
	public static final String COMMAND_RESPONSE_REFUSED_UNKNOWN_ERROR = "Errors.Main.command-response-refused-unknown-error";
	@I18NMessage("Agent returned request finished unexpectedly")
	public static final String COMMAND_RESPONSE_FINISHED_ERROR = "Errors.Main.command-response-finished-error";
	@I18NMessage("Agent returned request OK unexpectedly")
	public static final String COMMAND_RESPONSE_OK_ERROR = "Errors.Main.command-response-ok-error";
	@I18NMessage("Agent reported error during requested operation")
	public static final String AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL = "Errors.Main.agent-reported-request-not-successful";
	
	@I18NMessage("Protocol error, unrecognized message from agent")
	public static final String PROTOCOL_ERROR_UNRECOGNIZED_MESSAGE = "Errors.Main.protocol-error-unrecognized-message-from-agent";
	@I18NMessage("Could not read from socket: {0}")
	public static final String COULD_NOT_READ_FROM_SOCKET_CHANNEL = "Errors.Main.could-not-read-from-socket-channel";
	/** The socket channel used for sending and receiving protocol buffer messages. */
	protected AgentChannel _channel;
	

	/**
	 * Builds a worker with no task execution context.
	 */
	protected BasicAgentWorker(AgentChannel socketWorkerChannel) {
		this(null,socketWorkerChannel);
	}

	protected BasicAgentWorker(TaskExecutionContext ctx,AgentChannel socketWorkerChannel) {
		super(ctx);
		_channel = socketWorkerChannel;
	}
	

	protected AgentChannel getChannel() {
		return _channel;
	}
	
	public abstract void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException;

	/**
	 * State is checked before each read, so a worker that reaches SUCCESS or ERROR inside fire or
	 * acceptMessage stops without reading again. Any other state, null included, leads to another
	 * blocking read. Read failures become AgentWorkerException carrying the socket message.
	 */
	public void run() throws WorkerException, InterruptedException {
		_channel.openIfClosed();
		fire();
		for (;;) {
			// Runs at the top of every pass, before the state check and the blocking read.
			checkInterrupt();

			IAgentWorker.WorkerState state = this.getWorkerState();

			if (state == IAgentWorker.WorkerState.ERROR)
				break;
			if (state == IAgentWorker.WorkerState.SUCCESS)
				break;
			try {
				MasterProto.MasterMessage msg = _channel.read();
				acceptMessage(msg);
			} catch (IOException e) {
				throw new AgentWorkerException(e, COULD_NOT_READ_FROM_SOCKET_CHANNEL, e.getLocalizedMessage());
			}
		}
	}
	
	protected void exceptionIfMsgHasNoCommandResponse(MasterProto.MasterMessage msg) throws AgentWorkerException {
		if(!msg.hasCommandResponse())
			throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_COMMAND_RESPONSE);
	}
	
	/**
	 * Rejects a message with no command response before looking at its code.
	 */
	protected void handleUnExpectedCommandResponse(MasterProto.MasterMessage msg) throws AgentWorkerException {
		exceptionIfMsgHasNoCommandResponse(msg);
		handleUnExpectedCommandResponse(msg.getCommandResponse().getResponse());
	}
	
	/**
	 * Throws for each of the five listed codes, REQUEST_OK and REQUEST_FINISHED included, because
	 * callers reach it only when the code differs from the one they expected. A code not listed
	 * here returns without throwing.
	 */
	protected void handleUnExpectedCommandResponse(CommonProto.CommandResponse.eResponse resp) throws AgentWorkerException {
		switch(resp) {
		case REFUSED_BUSY:
			throw new AgentWorkerException(COMMAND_RESPONSE_BUSY_ERROR);
		case REFUSED_UNKNOWN:
			throw new AgentWorkerException(COMMAND_RESPONSE_REFUSED_UNKNOWN_ERROR);
		case REQUEST_ERROR:
			throw new AgentWorkerException(AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL);
		case REQUEST_FINISHED:
			throw new AgentWorkerException(COMMAND_RESPONSE_FINISHED_ERROR);
		case REQUEST_OK:
			throw new AgentWorkerException(COMMAND_RESPONSE_OK_ERROR);
		}
		
	}
	
	/**
	 * Returns the code when it equals the expected one; otherwise the mismatch goes to
	 * handleUnExpectedCommandResponse. For example, expecting REQUEST_FINISHED and getting
	 * REFUSED_BUSY throws COMMAND_RESPONSE_BUSY_ERROR. A code outside the five listed is returned
	 * even though it does not match.
	 */
	protected CommonProto.CommandResponse.eResponse exceptionIfNotExpectedCommandResponse(MasterProto.MasterMessage msg, CommonProto.CommandResponse.eResponse expectedResponse) throws AgentWorkerException {
		exceptionIfMsgHasNoCommandResponse(msg);
		CommonProto.CommandResponse.eResponse responseCode = msg.getCommandResponse().getResponse();
		if(responseCode != expectedResponse)
			handleUnExpectedCommandResponse(responseCode);
		return responseCode;
	}

	/**
	 * Always throws the unrecognized-message error and never returns normally.
	 */
	protected void unrecognizedMessageException() throws AgentWorkerException {
		throw new AgentWorkerException(PROTOCOL_ERROR_UNRECOGNIZED_MESSAGE);
		
	}
}
