/*
 * Asks an agent to back up the sectors of one device content id and collects what it streams back.
 * run drives the whole exchange: it sends a SectorBackupRequest, then reads SectorDataStream
 * messages until one carries the end-of-stream flag, storing every sector by its number. After the
 * stream, one more message must be a REQUEST_FINISHED command response before the state becomes
 * Complete. Each failure (write, read, an agent error or an unexpected message) sets the state to
 * Error before throwing, and getWorkerState and getSuccessful report that state.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.SectorProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import mazz.i18n.annotation.I18NMessage;

public class AgentBackupPartitionTableWorker extends BasicAgentWorker {
    @I18NMessage("Receiving sectors from agent")
    public static final String RECEIVING_SECTORS_FROM_AGENT =
            "Messages.Main.receiving-sectors-from-agent";

    @I18NMessage("Protocol error, expected sector data stream")
    public static final String PROTOCOL_ERROR_SECTOR_DATA_STREAM =
            "Errors.Main.protocol-error-sector-data-stream";

    @I18NMessage("Unable to backup partition table")
    public static final String UNABLE_TO_BACKUP_PARTITION_TABLE =
            "Errors.Main.unable-to-backup-partition-table";

    @I18NMessage("Agent could not backup the partition table")
    public final static String AGENT_COULD_NOT_BACKUP_PARTITION_TABLE =
            "Error.Main.agent-could-not-backup-the-partition-table";

    /**
     * Moves Inactive to TransmittingSectors once the request is sent, then to Complete, or to
     * Error on any failure.
     */
    PartitionTableBackupTaskState state = PartitionTableBackupTaskState.Inactive;
    protected String deviceContentId;
    /**
     * Sorted by sector number, so sectors 63 then 0 arriving in that order iterate as 0, 63; a
     * repeated sector number replaces the earlier bytes.
     */
    protected Map<Long, byte[]> sectorDataMap = new TreeMap<Long, byte[]>();

    public AgentBackupPartitionTableWorker(AgentChannel channel, String deviceContentId) {
        this(null, channel, deviceContentId);
    }

    public AgentBackupPartitionTableWorker(final TaskExecutionContext ctx,
                                           AgentChannel channel,
                                           String deviceContentId) {
        super(ctx, channel);
        this.deviceContentId = deviceContentId;
    }

    public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
    }

    @Override
    public void fire() throws AgentWorkerException, InterruptedException {
    }

    @Override
    public IAgentWorker.WorkerState getWorkerState() {
        if (state == PartitionTableBackupTaskState.Inactive) {
            return IAgentWorker.WorkerState.INACTIVE;
        } else if (state == PartitionTableBackupTaskState.Complete) {
            return IAgentWorker.WorkerState.SUCCESS;
        } else if (state == PartitionTableBackupTaskState.Error) {
            return IAgentWorker.WorkerState.ERROR;
        } else {
            return IAgentWorker.WorkerState.PROCESSING;
        }
    }

    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * True only after the closing REQUEST_FINISHED has been read.
     */
    public boolean getSuccessful() {
        return state == PartitionTableBackupTaskState.Complete;
    }

    /** The sectors the agent sent, by sector number. */
    public Map<Long, byte[]> getSectorDataMap() {
        // Returns the field itself, which run fills as messages arrive.
        return sectorDataMap;
    }

    private void sendBackupRequest(String deviceContentId) throws AgentWorkerException, InterruptedException {
        SectorProto.SectorBackupRequest.Builder builder = SectorProto.SectorBackupRequest.newBuilder();
        builder.setDeviceContentId(deviceContentId);

        MasterProto.MasterMessage.Builder messageBuilder = MasterProto.MasterMessage.newBuilder();
        messageBuilder.setSectorBackupRequest(builder.build());
        try {
            getChannel().write(messageBuilder.build());
        } catch (IOException ex) {
            // State is set before throwing so getWorkerState reports ERROR.
            state = PartitionTableBackupTaskState.Error;
            throw new AgentWorkerException(ex, UNABLE_TO_BACKUP_PARTITION_TABLE);
        }
    }

    @Override
    public void run() throws WorkerException, InterruptedException {
        AgentChannel channel = _channel;
        // The channel is opened before the request is written, because run reads and writes it
        // directly.
        channel.openIfClosed();
        try {
            sendBackupRequest(this.deviceContentId);
            state = PartitionTableBackupTaskState.TransmittingSectors;
            setVerboseRunningStatus(RECEIVING_SECTORS_FROM_AGENT);
            boolean endOfStream = false;
            while (!endOfStream) {
                // Checked once per message, so an interrupt takes effect between messages and not
                // during a read.
                checkInterrupt();
                MasterProto.MasterMessage msg = channel.read();
                if (msg.hasCommandResponse()) {
                    state = PartitionTableBackupTaskState.Error;
                    // REQUEST_ERROR gets its own error; any other command response goes to the
                    // handler with the state already set to Error.
                    if (msg.getCommandResponse().getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_ERROR) {
                        throw new AgentWorkerException(AGENT_COULD_NOT_BACKUP_PARTITION_TABLE);
                    }
                    handleUnExpectedCommandResponse(msg);
                }
                // Every message inside the stream must carry sector data; anything else ends the
                // backup with a protocol error.
                if (!msg.hasSectorDataStream()) {
                    state = PartitionTableBackupTaskState.Error;
                    throw new AgentWorkerException(PROTOCOL_ERROR_SECTOR_DATA_STREAM);
                }
                SectorProto.SectorDataStream stream = msg.getSectorDataStream();
                for (SectorProto.SectorData sector : stream.getSectorsList()) {
                    sectorDataMap.put(sector.getSectorNum(), sector.getSectorBytes().toByteArray());
                }
                // The flag is read after storing, so the sectors in the final message are kept.
                endOfStream = stream.getIsEndOfStream();
            }
            MasterProto.MasterMessage msg = channel.read();
            // The agent must confirm the stream with REQUEST_FINISHED; only then is the backup
            // counted as complete.
            exceptionIfNotExpectedCommandResponse(msg, CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            state = PartitionTableBackupTaskState.Complete;
        } catch (IOException ex) {
            // Read and write failures on the channel both end here as a socket read error.
            state = PartitionTableBackupTaskState.Error;
            throw new AgentWorkerException(ex,
                    "Errors.Main.could-not-read-from-socket-channel", ex.getLocalizedMessage());
        }
    }

    private enum PartitionTableBackupTaskState {
        Inactive,
        TransmittingSectors,
        Complete,
        Error
    }
}
