/*
 * Pushes a saved set of disk sectors to an agent so it can write them back onto a target device,
 * in one synchronous exchange inside run. The worker sends a sector restore request naming the
 * device path and requires a sector restore response. It then streams the sectors in batched
 * SectorDataStream messages, flagging only the last one as end-of-stream, and waits for a
 * REQUEST_FINISHED reply. The private state feeds getWorkerState: run sets Complete only at the
 * very end, and the request helper sets Error when its write fails.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.SectorProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.util.partitiontable.IDiskSector;

import java.io.IOException;
import java.util.Iterator;

import mazz.i18n.annotation.I18NMessage;

public class AgentRestorePartitionTableWorker extends BasicAgentWorker {
    /**
     * Each constant below is a message-bundle key, and its annotation holds the default English
     * text shown for that key.
     */
    @I18NMessage("Sending sectors to agent")
    public static final String SENDING_SECTORS_TO_AGENT =
            "Messages.Main.sending-sectors-to-agent";

    @I18NMessage("Protocol error, expected sector data stream")
    public static final String PROTOCOL_ERROR_SECTOR_DATA_STREAM =
            "Errors.Main.protocol-error-sector-data-stream";

    @I18NMessage("Protocol error, expected request finished")
    public static final String PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED =
            "Errors.Main.protocol-error-expected-request-finished";

    @I18NMessage("Unable to restore partition table")
    public final static String UNABLE_TO_RESTORE_PARTITION_TABLE =
            "Errors.Main.unable-to-restore-partition-table";

    @I18NMessage("Expected partition table restore response")
    public final static String EXPECTED_PARTITION_TABLE_RESTORE_RESPONSE =
            "Error.Main.expected-partition-table-restore-response";

    @I18NMessage("Agent could not restore the partition table")
    public final static String AGENT_COULD_NOT_RESTORE_PARTITION_TABLE =
            "Error.Main.agent-could-not-restore-the-partition-table";
    
    /**
     * This is the batch limit for one SectorDataStream; with SECTOR_SIZE 512, a batch is flushed
     * once it holds 128 sectors (128 × 512 = 65536).
     */
    public final int BYTES_IN_STREAM = 64 * 1024;// 64KiB
    public final int SECTOR_SIZE = 512;
    
    /**
     * The constructors never assign this, so it starts null; getWorkerState reports null as
     * PROCESSING, the same as Handshaking and TransmittingSectors.
     */
    PartitionTableRestoreTaskState state;
    /**
     * These are iterated once, in order, during run, and each sector must supply its sector number
     * and its data bytes.
     */
    protected Iterable<? extends IDiskSector> sectors;
    protected String targetDevicePath;

    public AgentRestorePartitionTableWorker(AgentChannel channel,
                                            Iterable<? extends IDiskSector> sectors,
                                            String targetDevicePath) {
        // Delegates to the full constructor with a null task context.
        this(null, channel, sectors, targetDevicePath);
    }

    public AgentRestorePartitionTableWorker(final TaskExecutionContext ctx,
                                            AgentChannel channel,
                                            Iterable<? extends IDiskSector> sectors,
                                            String targetDevicePath) {
        super(ctx, channel);
        this.sectors = sectors;
        this.targetDevicePath = targetDevicePath;
    }

    /**
     * Does nothing, because run drives the whole conversation by reading the channel directly.
     */
    public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
    }

    @Override
    public void fire() throws AgentWorkerException, InterruptedException {
    }

    @Override
    public IAgentWorker.WorkerState getWorkerState() {
        if (state == PartitionTableRestoreTaskState.Inactive) {
            return IAgentWorker.WorkerState.INACTIVE;
        } else if (state == PartitionTableRestoreTaskState.Complete) {
            return IAgentWorker.WorkerState.SUCCESS;
        } else if (state == PartitionTableRestoreTaskState.Error) {
            return IAgentWorker.WorkerState.ERROR;
        } else {
            return IAgentWorker.WorkerState.PROCESSING;
        }
    }

    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * Wraps the path in a SectorRestoreRequest inside a MasterMessage and writes it. A write
     * IOException sets Error and is rethrown as an AgentWorkerException, so it never reaches run's
     * IOException handler.
     */
    private void sendRestoreRequest(String targetDevicePath) throws AgentWorkerException, InterruptedException {
        SectorProto.SectorRestoreRequest.Builder builder = SectorProto.SectorRestoreRequest.newBuilder();
        builder.setTargetDevicePath(targetDevicePath);
        SectorProto.SectorRestoreRequest restoreRequest = builder.build();

        MasterProto.MasterMessage.Builder messageBuilder =
                MasterProto.MasterMessage.newBuilder();
        messageBuilder.setSectorRestoreRequest(restoreRequest);
        MasterProto.MasterMessage msg = messageBuilder.build();
        try {
            getChannel().write(msg);
        } catch (IOException ex) {
            state = PartitionTableRestoreTaskState.Error;
            throw new AgentWorkerException(ex, UNABLE_TO_RESTORE_PARTITION_TABLE);
        }
    }
    
    @Override
    public void run() throws WorkerException, InterruptedException {
        AgentChannel channel = _channel;
        // Called before any read or write on the channel in this method.
        channel.openIfClosed();
        try {
            sendRestoreRequest(this.targetDevicePath);
            MasterProto.MasterMessage msg = channel.read();
            // A CommandResponse of REQUEST_ERROR means the agent refused. Any other command
            // response still falls to the check below, which fails unless the same message also
            // carries a sector restore response.
            if (msg.hasCommandResponse()) {
                CommonProto.CommandResponse resp = msg.getCommandResponse();
                if (resp.getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_ERROR) {
            		throw new AgentWorkerException(
                            AGENT_COULD_NOT_RESTORE_PARTITION_TABLE);
            	}
            }
            if ( !msg.hasSectorRestoreResponse() ) {
                throw new AgentWorkerException(
                        EXPECTED_PARTITION_TABLE_RESTORE_RESPONSE);
            }
            msg.getSectorRestoreResponse();
            setVerboseRunningStatus(SENDING_SECTORS_TO_AGENT);
            SectorProto.SectorDataStream.Builder builder = SectorProto.SectorDataStream.newBuilder();
            // Each sector becomes one SectorData entry, and a batch is sent when its nominal size
            // (count × 512, not the real data length) reaches 64 KiB or no sector is left. For
            // example, 300 sectors go out as batches of 128, 128 and 44, with only the last
            // flagged end-of-stream. With no sectors nothing is sent here, and the worker goes
            // straight to waiting for the final reply.
            for(Iterator<? extends IDiskSector> it = sectors.iterator(); it.hasNext();) {
            	IDiskSector sec = it.next();
                SectorProto.SectorData.Builder sbuilder = SectorProto.SectorData.newBuilder();
                sbuilder.setSectorNum(sec.getSectorNum());
                sbuilder.setSectorBytes(ByteString.copyFrom(sec.getData()));
                builder.addSectors(sbuilder.build());
                // This is true only for the last sector, so the end-of-stream flag is never set on
                // an earlier batch.
                boolean endOfStream = !it.hasNext();
                if (builder.getSectorsCount() * SECTOR_SIZE >= BYTES_IN_STREAM || endOfStream) {
                    builder.setIsEndOfStream(endOfStream);
                    MasterProto.MasterMessage.Builder messageBuilder = 
                            MasterProto.MasterMessage.newBuilder();
                    messageBuilder.setSectorDataStream(builder.build());
                    channel.write(messageBuilder.build());
                    // clear resets both the sector list and the end-of-stream flag, so the next
                    // batch starts empty.
                    builder.clear();
                }
            }
            // The agent's final reply must be REQUEST_FINISHED, and state becomes Complete only
            // after that check returns.
            msg = channel.read();
            exceptionIfNotExpectedCommandResponse(msg, CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
            state = PartitionTableRestoreTaskState.Complete;

        } catch (IOException ex) {
            // Read and batch-write failures are wrapped with the socket message key, and the
            // exception's localized text is passed as its parameter.
            throw new AgentWorkerException(ex,
                    "Errors.Main.could-not-read-from-socket-channel", ex.getLocalizedMessage());
        }
    }

    private enum PartitionTableRestoreTaskState {
        Inactive,
        Handshaking,
        TransmittingSectors,
        Complete,
        Error
    }
}
