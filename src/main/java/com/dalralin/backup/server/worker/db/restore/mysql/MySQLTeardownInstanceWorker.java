/*
 * Sends one MySQL finish-restore request to an agent over an AgentChannel for the instance named
 * by instanceID. run opens the channel if it is closed, sets a running status and then calls
 * sendRequest. sendRequest writes a MasterMessage that wraps the request and reads one reply,
 * which is checked against a REQUEST_OK command response.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BasicAgentWorker;
import com.dalralin.backup.server.worker.IAgentWorker;

import java.io.IOException;
import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

public class MySQLTeardownInstanceWorker
	extends BasicAgentWorker {
	@I18NMessage("IO error encountered while sending clean-up request")
	public static final String IO_ERROR_ENCOUNTERED_WHILE_SENDING_CLEAN_UP_REQUEST = "Messages.Main.io-error-encountered-while-sending-clean-up-request";

	/**
	 * Only the public constructor sets this field. The channel-only constructor leaves it null,
	 * and sendRequest would then fail when it calls toString.
	 */
	protected UUID instanceID;

	@I18NMessage("Sending clean-up request")
	public static final String SENDING_CLEAN_UP_REQUEST = "Messages.Main.sending-clean-up-request";

	public MySQLTeardownInstanceWorker(
			final TaskExecutionContext context,
			final AgentChannel channel,
			UUID instanceID) {
		super(context, channel);

		this.instanceID = instanceID;
	}

	protected MySQLTeardownInstanceWorker(final AgentChannel channel) {
		super(channel);
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message)
		throws AgentWorkerException, InterruptedException {
	}

	@Override
	public void fire()
		throws AgentWorkerException, InterruptedException {
	}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	public void sendRequest()
		throws InterruptedException, AgentWorkerException {
		try {
			RestoreProto.MySQLFinishRestoreRequest.Builder builder = RestoreProto.MySQLFinishRestoreRequest.newBuilder();
			builder.setUuid(this.instanceID.toString());

			MasterProto.MasterMessage.Builder _builder = MasterProto.MasterMessage.newBuilder();
			_builder.setMysqlFinishRestoreRequest(builder);

			getChannel().write(_builder.build());
			// The reply is read straight after the write and passed with REQUEST_OK to the
			// inherited response check. An IOException from the write or the read is reported
			// under the clean-up message key.
			this.exceptionIfNotExpectedCommandResponse(_channel.read(),
					CommonProto.CommandResponse.eResponse.REQUEST_OK);

		} catch (IOException e) {
			throw new AgentWorkerException(e,
					IO_ERROR_ENCOUNTERED_WHILE_SENDING_CLEAN_UP_REQUEST);
		}
	}

	@Override
	public void run()
		throws AgentWorkerException, InterruptedException {
		// The channel is opened before the status is set and the request is written, so
		// sendRequest can use it at once.
		_channel.openIfClosed();
		this.setRunningStatus(SENDING_CLEAN_UP_REQUEST);
		sendRequest();
	}
}
