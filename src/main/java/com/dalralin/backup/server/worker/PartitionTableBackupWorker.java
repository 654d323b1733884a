/*
 * Drives a sector backup exchange with an agent over an AgentChannel. run opens the channel if
 * needed, sends a SectorBackupRequest, and then reads messages in a loop. MD5 requests and block
 * data streams are dropped, and backup progress goes to a handler. Any command response arriving
 * before an extent stream aborts the run. An extent stream must be followed by a REQUEST_FINISHED
 * response, after which the state becomes Complete. getWorkerState maps the internal state onto
 * the shared WorkerState values.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.SectorProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public class PartitionTableBackupWorker extends BasicAgentWorker {

	@I18NMessage(value = "Waiting for agent to begin sending deltas")
	public static final String WAITING_FOR_FIRST_DELTAS_FROM_AGENT = "Messages.Main.waiting-for-first-deltas-from-agent";

	@I18NMessage(value = "Agent reported error during backup operation")
	public static final String AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL = "Errors.Main.agent-reported-backup-not-successful";

	@I18NMessage(value = "Protocol error, expected block data stream")
	public static final String PROTOCOL_ERROR_BLOCK_DATA_STREAM = "Errors.Main.protocol-error-block-data-stream";

	@I18NMessage(value = "Protocol error, received command finished before end of request")
	public static final String PROTOCOL_ERROR_UNEXPECTED_COMMAND_FINISHED_BEFORE_REQUEST_END = "Errors.Main.protocol-error-unexpected-command-finished-before-request-end";

	@I18NMessage(value = "Protocol error, expected request finished")
	public static final String PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED = "Errors.Main.protocol-error-expected-request-finished";

	@I18NMessage(value = "Unable to backup partition table")
	public static final String UNABLE_TO_BACKUP_PARTITION_TABLE = "Errors.Main.unable-to-backup-partition-table";

	/**
	 * Handshaking and TransmittingSectors both surface as PROCESSING through getWorkerState.
	 */
	private static enum PartitionTableBackupTaskState {
		Inactive, Handshaking, TransmittingSectors, Complete, Error;
	}

	/**
	 * No constructor assigns this field, so it starts null. The code here sets it only to Error,
	 * on a failed request write, or to Complete, at the end of a successful run.
	 */
	PartitionTableBackupTaskState state;

	PartitionTableBackupTaskState getState() {
		return this.state;
	}

	/**
	 * Passes a null execution context to the main constructor.
	 */
	public PartitionTableBackupWorker(AgentChannel channel) {
		this(null, channel);
	}

	public PartitionTableBackupWorker(TaskExecutionContext ctx,
			AgentChannel channel) {
		super(ctx, channel);
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {

	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message)
			throws AgentWorkerException {

	}

	public boolean requiresAuthentication() {
		return false;
	}

	public IAgentWorker.WorkerState getWorkerState() {
		// A null state, as before any run, matches none of these checks and reports PROCESSING.
		if (this.state == PartitionTableBackupTaskState.Inactive) {
			return IAgentWorker.WorkerState.INACTIVE;
		}

		if (this.state == PartitionTableBackupTaskState.Complete) {
			return IAgentWorker.WorkerState.SUCCESS;
		}

		if (this.state == PartitionTableBackupTaskState.Error) {
			return IAgentWorker.WorkerState.ERROR;
		}

		return IAgentWorker.WorkerState.PROCESSING;
	}

	private void sendBackupRequest(String deviceContentId)
			throws AgentWorkerException, InterruptedException {
		// The request is built, wrapped in a MasterMessage, and written as a single message.
		SectorProto.SectorBackupRequest.Builder bp = SectorProto.SectorBackupRequest.newBuilder();

		bp.setDeviceContentId(deviceContentId);

		SectorProto.SectorBackupRequest sbr = bp.build();
		MasterProto.MasterMessage.Builder b = MasterProto.MasterMessage.newBuilder();
		b.setSectorBackupRequest(sbr);
		MasterProto.MasterMessage msg = b.build();
		try {
			this.getChannel().write(msg);
		} catch (IOException e) {
			// Error is recorded before throwing, so getWorkerState reports ERROR after a failed
			// write.
			this.state = PartitionTableBackupTaskState.Error;

			throw new AgentWorkerException(e,
					"Errors.Main.unable-to-backup-partition-table");
		}
	}

	public void run() throws AgentWorkerException, InterruptedException {
		_channel.openIfClosed();
		try {

			sendBackupRequest("41AB2316");

			setVerboseRunningStatus("Messages.Main.waiting-for-first-deltas-from-agent");
			int endReqCount = 0;

			while (true) {
				checkInterrupt();

				MasterProto.MasterMessage m = this._channel.read();

				// These message types are read and discarded without a reply, and the loop keeps
				// waiting.
				if ((m.hasMd5Request()) || (m.hasMd5Request2())
						|| (m.hasBlockDataStream())) {
					continue;
				}

				if (m.hasBackupProgress()) {
					handleBackupProgressMsg(m);
					continue;
				}

				// Any command response before the extent stream ends the run. REQUEST_FINISHED
				// here means the agent finished too early; REQUEST_ERROR and every other response
				// are reported as an unsuccessful backup.
				if (m.hasCommandResponse()) {
					CommonProto.CommandResponse comResp = m.getCommandResponse();

					if (comResp.getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_FINISHED) {
						throw new AgentWorkerException(
								"Errors.Main.protocol-error-unexpected-command-finished-before-request-end");
					}

					if (comResp.getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_ERROR) {
						throw new AgentWorkerException(
								"Errors.Main.agent-reported-backup-not-successful");
					}

					throw new AgentWorkerException(
							"Errors.Main.agent-reported-backup-not-successful");
				}

				// The extent stream is the awaited result. The very next message must be a command
				// response equal to REQUEST_FINISHED, or the run fails with a protocol error.
				if (m.hasExtentStream()) {
					MasterProto.MasterMessage msg = m;

					MasterProto.MasterMessage resp = this._channel.read();

					if (!resp.hasCommandResponse()) {
						throw new AgentWorkerException(
								"Errors.Main.protocol-error-expected-request-finished");
					}

					if (resp.getCommandResponse().getResponse() != CommonProto.CommandResponse.eResponse.REQUEST_FINISHED) {
						throw new AgentWorkerException(
								"Errors.Main.protocol-error-expected-request-finished");
					}

					// Complete makes getWorkerState return SUCCESS.
					this.state = PartitionTableBackupTaskState.Complete;

					return;
				}
				// Any message type not handled above is a protocol error, so the loop ends only by
				// returning after a finished extent stream or by throwing.
				throw new AgentWorkerException(
						"Errors.Main.protocol-error-block-data-stream");
			}
		} catch (IOException e) {
			throw new AgentWorkerException(e,
					"Errors.Main.could-not-read-from-socket-channel",
					new Object[] { e.getLocalizedMessage() });
		}
	}

	private void handleBackupProgressMsg(MasterProto.MasterMessage m) {
		m.getBackupProgress();
	}
}
