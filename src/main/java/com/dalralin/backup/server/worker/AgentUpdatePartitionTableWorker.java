/*
 * Asks an agent to re-read the partition table of one device and waits for its verdict, all within
 * run. The worker posts running-status text and sends an UpdatePartitionsRequest carrying the
 * device path, then moves its private state to SentRequest and reads a single reply. If the reply
 * is not a CommandResponse, or is a CommandResponse of REQUEST_ERROR, the worker sets Error and
 * throws; any other response value sets Complete. getWorkerState translates that private state
 * into the shared WorkerState.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.SectorProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.util.partitiontable.IDiskSector;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public class AgentUpdatePartitionTableWorker extends BasicAgentWorker {

    /**
     * These are message-bundle keys with their default text, passed to status updates and
     * exceptions by run and the request helper.
     */
    @I18NMessage("Protocol error, expected request finished")
    public static final String PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED =
            "Errors.Main.protocol-error-expected-request-finished";

    @I18NMessage("Agent failed to re-read the partition tables")
    public final static String FAILED_TO_REFRESH_PARTITION_TABLES =
            "Error.Main.agent-failed-to-reread-partition-tables";

    @I18NMessage("Unable to send request to update partition table")
    public final static String UNABLE_TO_SEND_REQUEST_TO_UPDATE_PARTITION_TABLE =
            "Error.Main.unable-to-send-request-to-update-partition-table";

    @I18NMessage("Telling agent to update partition table")
    public final static String TELLING_AGENT_TO_UPDATE_PARTITION_TABLE =
    		"Error.Main.telling-agent-to-update-partition-table";

    @I18NMessage("Waiting for agent to update partition table")
    public final static String WAITING_FOR_AGENT_TO_UPDATE_PARTITION_TABLE =
    		"Error.Main.waiting-for-agent-to-update-partition-table";
 
    /**
     * Used when the agent answers REQUEST_ERROR; its text tells the user a reboot is needed to see
     * the new table.
     */
    @I18NMessage("Agent could not update partition table.  The machine will need to be rebooted to see the new partition table.")
    public static final String AGENT_COULD_NOT_UPDATE_PARTITION_TABLE =
            "Error.Main.agent-could-not-update-partition-table";

    @I18NMessage("Protocol error:  expected command response")
    public static final String EXPECTED_COMMAND_RESPONSE =
            "Error.Main.Expected-command-response";
    
    
    public final int BYTES_IN_STREAM = 64 * 1024;// 64KiB
    public final int SECTOR_SIZE = 512;
    /**
     * Starts null, which getWorkerState reports as PROCESSING, the same as SentRequest.
     */
    UpdatePartitionTableTaskState state;
    protected Iterable<? extends IDiskSector> sectors;
    protected String targetDevicePath;

    public AgentUpdatePartitionTableWorker(AgentChannel channel, Iterable<? extends IDiskSector> sectors,
                                           String targetDevicePath) {
        // Delegates to the full constructor with a null task context.
        this(null, channel, sectors, targetDevicePath);
    }

    public AgentUpdatePartitionTableWorker(final TaskExecutionContext taskExecutionContext, AgentChannel channel,
                                           Iterable<? extends IDiskSector> sectors, String targetDevicePath) {
        super(taskExecutionContext, channel);
        this.sectors = sectors;
        this.targetDevicePath = targetDevicePath;
    }

    /**
     * Does nothing, because run reads the agent's reply itself.
     */
    public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
    }

    @Override
    public void fire() throws AgentWorkerException, InterruptedException {
    }

    @Override
    public IAgentWorker.WorkerState getWorkerState() {
        if (state == UpdatePartitionTableTaskState.Inactive) {
            return IAgentWorker.WorkerState.INACTIVE;
        } else if (state == UpdatePartitionTableTaskState.Complete) {
            return IAgentWorker.WorkerState.SUCCESS;
        } else if (state == UpdatePartitionTableTaskState.Error) {
            return IAgentWorker.WorkerState.ERROR;
        } else {
            return IAgentWorker.WorkerState.PROCESSING;
        }
    }

    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * Wraps the path in an UpdatePartitionsRequest inside a MasterMessage and writes it. A write
     * IOException sets Error and surfaces as an AgentWorkerException, not through run's
     * IOException handler.
     */
    private void sendUpdateRequest(String targetDevicePath) throws AgentWorkerException, InterruptedException {
    	SectorProto.UpdatePartitionsRequest.Builder builder = SectorProto.UpdatePartitionsRequest.newBuilder();
        builder.setTargetDevicePath(targetDevicePath);
        SectorProto.UpdatePartitionsRequest updateRequest = builder.build();

        MasterProto.MasterMessage.Builder messageBuilder =
                MasterProto.MasterMessage.newBuilder();
        messageBuilder.setUpdatePartitionsRequest(updateRequest);
        MasterProto.MasterMessage msg = messageBuilder.build();
        try {
            getChannel().write(msg);
        } catch (IOException ex) {
            state = UpdatePartitionTableTaskState.Error;
            throw new AgentWorkerException(ex, UNABLE_TO_SEND_REQUEST_TO_UPDATE_PARTITION_TABLE);
        }
    }

    @Override
    public void run() throws WorkerException, InterruptedException {
        AgentChannel channel = _channel;
        channel.openIfClosed();
        try {
            // Status is updated before each blocking step, so the displayed text shows whether the
            // worker is still sending or is waiting on the agent.
            setVerboseRunningStatus(TELLING_AGENT_TO_UPDATE_PARTITION_TABLE);
            sendUpdateRequest(this.targetDevicePath);
            // Set only after the write returns, so from here on PROCESSING means the request has
            // already gone out.
            state = UpdatePartitionTableTaskState.SentRequest;
            setVerboseRunningStatus(WAITING_FOR_AGENT_TO_UPDATE_PARTITION_TABLE);
            MasterProto.MasterMessage msg = channel.read();
            // Only a CommandResponse is accepted as the reply; any other message type fails the
            // task.
            if ( ! msg.hasCommandResponse()) {
                state = UpdatePartitionTableTaskState.Error;
                throw new AgentWorkerException(
                        EXPECTED_COMMAND_RESPONSE);
            }
            else if (msg.hasCommandResponse()) {
                CommonProto.CommandResponse resp = msg.getCommandResponse();
                // Only REQUEST_ERROR counts as failure, so any other response value lets the task
                // reach Complete.
                if (resp.getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_ERROR) {
                	state = UpdatePartitionTableTaskState.Error;
            		throw new AgentWorkerException(
                            AGENT_COULD_NOT_UPDATE_PARTITION_TABLE);
            	}
            }
            state = UpdatePartitionTableTaskState.Complete;

        } catch (IOException ex) {
            // The IOException is wrapped with the socket message key, and its localized text is
            // passed as the message parameter.
            throw new AgentWorkerException(ex,
                    "Errors.Main.could-not-read-from-socket-channel", ex.getLocalizedMessage());
        }
    }

    private enum UpdatePartitionTableTaskState {
        Inactive,
        SentRequest,
        Complete,
        Error
    }
}
