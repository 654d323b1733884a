/*
 * Streams one device's allocated blocks from a recovery point to an agent, in three ordered steps
 * driven by run. sendRequest describes the device and its block counts in a BmrRequest and needs a
 * REQUEST_OK reply. sendAllBlocks walks the recovery point's extent tree, reads each block, and
 * sends them in size-bounded BlockDataStream messages, with the final one flagged end-of-stream.
 * getFinishedResponse then needs REQUEST_FINISHED. Blocks that fail to read are skipped and
 * counted rather than ending the run, and the shared counters decide the alerts raised at the end,
 * while timing and progress go to the supplied device stats.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.BareMetalRestoreDeviceStats;
import com.dalralin.util.Extent;

import java.io.IOException;
import java.util.Iterator;

import mazz.i18n.annotation.I18NMessage;

/**
 * This worker restores a single device for a Bare Metal Restore
 * No encryption yet
 */
public class BareMetalDeviceRestoreWorker extends BasicAgentWorker {
    @I18NMessage("IO error on socket encounterd while waiting for Bare Metal Restore response")
    public static final String IO_ERROR_ENCOUNTERED_WHILE_WAITING_FOR_BMR_RESPONSE =
            "Messages.Main.io-error-encountered-waiting-for-bmr-response";

    @I18NMessage("IO error on socket encountered during Bare Metal Restore Request")
    public static final String IO_ERROR_ENCOUNTERED_DURING_BMR_REQUEST =
            "Messages.Main.io-error-encountered-during-bmr-request";

    @I18NMessage("Block store error encountered while reading the extent tree")
    public static final String BLOCKSTORE_ERROR_ENCOUNTERED_DURING_EXTENT_TREE_READ =
            "Messages.Main.blockstore-error-during-extent-tree-read";

    @I18NMessage("Block store error encountered while reading blocks")
    public static final String BLOCKSTORE_ERROR_ENCOUNTERED_DURING_READING =
            "Messages.Main.blockstore-error-during-bmr-reading";

    @I18NMessage("IO Error encountered while sending blocks")
    public static final String IO_ERROR_ENCOUNTERED_WHILE_SENDING_BLOCKS =
            "Messages.Main.io-error-encountered-while-sending-bmr-blocks";

    @I18NMessage("Consistency errors during restore process")
    public static final String CONSISTENCY_ERRORS_IN_BMR =
            "Messages.Main.consistency-errors-during-bmr-restore";

    @I18NMessage("Not all of the allocated blocks were properly sent." +
            " {0} blocks were allocated, and {1} blocks failed, but only {2} blocks were sent to the agent.")
    public static final String NOT_ALL_ALLOCATED_BLOCKS_SENT =
            "Messages.Main.not-all-allocated-blocks-sent-during-bmr";

    @I18NMessage("Last sent blocks {0} through {1} of {2}")
    public static final String LAST_SENT_BLOCKS_THROUGH_OF =
            "Messages.Main.last-sent-block-through-of";

    @I18NMessage("Sending bare metal restore request")
    public static final String SENDING_BARE_METAL_RESTORE_REQUEST =
            "Messages.Main.sending-bare-metal-restore-request";

    @I18NMessage("Failure to read block #{0}")
    public static final String FAILURE_TO_READ_BLOCK =
            "Messages.Main.failure-to-read-block";

    @I18NMessage("Failed to restore {0} blocks out of {1} total blocks")
    public static final String FAILED_TO_RESTORE_BLOCKS_OUT_OF_TOTAL =
            "Messages.Main.failed-to-restore-block-out-of-total";

    @I18NMessage("Socket was closed when attempting to write blocks to the network")
    public static final String SOCKET_CLOSED_WHILE_WRITING_BLOCKS =
            "Messages.Main.socket-closed-while-writing-blocks";

    @I18NMessage("Restoring blocks")
    public static final String RESTORING_BLOCKS =
            "Messages.Main.restoring-blocks";

    /**
     * Only the first three block read failures raise their own alert; later failures are only
     * counted.
     */
    private static final long BLOCK_FAILURE_THRESHOLD = 3;
    /**
     * A batch is flushed once the stored byte sizes of its blocks add up to 64 KiB or more.
     */
    private static final long OPTIMAL_TRANSFER_SIZE = 64 * 1024;// 64KiB

    RecoveryPointReader recoveryPoint;
    Device targetDevice;
    BareMetalRestoreDeviceStats deviceStats;
    /**
     * Set only when sendAllBlocks walks every extent without throwing; skipped block failures do
     * not clear it.
     */
    boolean successful = false;

    /**
     * totalAllocatedBlocks comes from the request, totalBlocksProcessed counts blocks inside
     * written streams, and totalBlocksFailed counts unreadable blocks; run compares all three at
     * the end.
     */
    long totalAllocatedBlocks = 0,
            totalBlocksProcessed = 0,
            totalBlocksFailed = 0;

    public BareMetalDeviceRestoreWorker(AgentChannel channel) {
        super(channel);
    }

    public BareMetalDeviceRestoreWorker(final TaskExecutionContext ctx, AgentChannel channel, RecoveryPointReader rp, Device targetDev,
                                        BareMetalRestoreDeviceStats deviceStats) {
        super(ctx, channel);
        this.recoveryPoint = rp;
        this.targetDevice = targetDev;
        this.deviceStats = deviceStats;
    }

    @Override
    public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {

    }

    @Override
    public void fire() throws AgentWorkerException, InterruptedException {

    }

    @Override
    public IAgentWorker.WorkerState getWorkerState() {
        return null;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    public boolean getSuccessful() {
        return successful;
    }

    /**
     * Checked before the failure counter is incremented, so failures one to three alert (counter
     * 0, 1, 2) and the fourth onward do not.
     */
    private boolean shouldLogBlockError() {
        return this.totalBlocksFailed < BLOCK_FAILURE_THRESHOLD;
    }

    private void writeBlockDataStream(BackupProto.BlockDataStream bdatastream) throws InterruptedException, AgentWorkerException {
        checkInterrupt();
        MasterProto.MasterMessage.Builder messageBuilder =
                MasterProto.MasterMessage.newBuilder();
        messageBuilder.setBlockDataStream(bdatastream);

        // record network write time, since this is a blocking call
        deviceStats.startNetworkWrite();
        try {
            getChannel().write(messageBuilder.build());
        } catch (IOException ex) {
            throw new AgentWorkerException(ex,
                    SOCKET_CLOSED_WHILE_WRITING_BLOCKS);
        } finally {
            // Runs in finally so the network timer is closed even when the write throws.
            deviceStats.finishNetworkWrite();
        }
        // update short status text
        setVerboseRunningStatus(LAST_SENT_BLOCKS_THROUGH_OF,
                totalBlocksProcessed + 1, totalBlocksProcessed + 1 + bdatastream.getBlocksCount(),
                deviceStats.getProgressTotalBlocksToProcess());

        // The counters advance only after a successful write, and an empty end-of-stream message
        // adds nothing to them.
        totalBlocksProcessed += bdatastream.getBlocksCount();
        deviceStats.setProgressTotalBlocksProcessed(totalBlocksProcessed);
        deviceStats.processedBlocks(bdatastream.getBlocksList());
    }

    /**
     * Returns null after counting the failure, whether the store threw or returned no block, so
     * the caller can skip that block and carry on.
     */
    private BackupProto.BlockData readSingleBlock(long blockNum) throws InterruptedException {
        checkInterrupt();
        Block block = null;
        deviceStats.startDiskSafeRead();
        try {
            // read in block
            block = recoveryPoint.readBlock(blockNum);
        } catch (BlockStoreException ex) {
            // increment error count, but keep running
            if (shouldLogBlockError()) {
                assureAlertErrorWithException(ex, BLOCKSTORE_ERROR_ENCOUNTERED_DURING_READING,
                        FAILURE_TO_READ_BLOCK, blockNum);
            }
            totalBlocksFailed++;
            return null;
        } finally {
            // record time to get blocks from DiskSafe
            deviceStats.finishDiskSafeRead();
        }
        if (block == null) {
            // increment error count, but keep running
            if (shouldLogBlockError()) {
                assureAlertError(BLOCKSTORE_ERROR_ENCOUNTERED_DURING_READING,
                        FAILURE_TO_READ_BLOCK, blockNum);
            }
            totalBlocksFailed++;
            return null;
        }
        // The block bytes are copied as stored, without decompressing, and the compression field
        // records the stored format.
        ByteString bstr = ByteString.copyFrom(block.getBlockData());

        BackupProto.BlockData.Builder bdbuilder = BackupProto.BlockData.newBuilder();
        bdbuilder.setBlockNum(blockNum);
        bdbuilder.setBlockBytes(bstr);
        if (block.getCompressionType() == CompressionType.QUICKLZ) {
            bdbuilder.setCompression(BackupProto.BlockData.BlockCompressionType.QUICKLZ);
        } else if (block.getCompressionType() == CompressionType.ZLIB) {
            bdbuilder.setCompression(BackupProto.BlockData.BlockCompressionType.ZLIB);
        }
        // hasCompression is true only when one of the two types above was set, so any other
        // compression type goes out with compressed false and no compression field.
        bdbuilder.setCompressed(bdbuilder.hasCompression());
        return bdbuilder.build();
    }

    private void sendAllBlocks() throws AgentWorkerException, InterruptedException {
        checkInterrupt();
        try {
            setRunningStatusAndLogInfo(RESTORING_BLOCKS);
            // iterate through blocks
            Iterator<?> extentIterator = recoveryPoint.getExtentTree().iterator();
            // Extents are handled in iterator order, and every block number from start to
            // intervalEnd inclusive is read in turn.
            while (extentIterator.hasNext()) {
                checkInterrupt();
                Extent currentExtent = (Extent) extentIterator.next();
                // Starts one below start because the loop pre-increments; for an extent with start
                // 10 and intervalEnd 14, the loop reads blocks 10 through 14.
                long blockPK = currentExtent.start - 1;
                long maxPK = currentExtent.intervalEnd();
                long currentSize = 0;
                // A fresh builder per extent means a batch never spans two extents.
                BackupProto.BlockDataStream.Builder bdatastmbuild = BackupProto.BlockDataStream.newBuilder();
                while (++blockPK <= maxPK) {
                    checkInterrupt();
                    BackupProto.BlockData bdata = readSingleBlock(blockPK);
                    if (bdata == null) {
                        continue;// failure already counted
                    }
                    bdatastmbuild.addBlocks(bdata);
                    currentSize += bdata.getBlockBytes().size();

                    // The last block of an extent never triggers this flush, so end-of-stream is
                    // only set by the tail flush below. For example, with stored blocks of 20,000
                    // bytes, the fourth block lifts currentSize to 80,000 and sends a four-block
                    // batch.
                    if (currentSize >= OPTIMAL_TRANSFER_SIZE && blockPK < maxPK) {
                        boolean isEOS = (blockPK == maxPK) && !extentIterator.hasNext();
                        bdatastmbuild.setIsEndOfStream(isEOS);

                        // write stream out to network
                        writeBlockDataStream(bdatastmbuild.build());
                        // reset vars for transmitting streams
                        currentSize = 0;
                        bdatastmbuild.clear();
                    }
                }

                checkInterrupt();
                // send remaining blocks
                if (bdatastmbuild.getBlocksCount() > 0 || !extentIterator.hasNext()) {
                    // A tail flush happens whenever blocks remain, and always after the final
                    // extent, even when that batch is empty, so the agent still gets a stream
                    // flagged end-of-stream after trailing read failures. With an empty extent
                    // tree, no stream is written at all.
                    boolean isEOS = !extentIterator.hasNext();
                    bdatastmbuild.setIsEndOfStream(isEOS);
                    writeBlockDataStream(bdatastmbuild.build());
                }
            }
            successful = true;
        } catch (BlockStoreException ex) {
            throw new AgentWorkerException(ex, BLOCKSTORE_ERROR_ENCOUNTERED_DURING_EXTENT_TREE_READ);
        } finally {
            // we're done restoring blocks, either with success
            // or failure with exception.
            if (deviceStats != null) {
                deviceStats.endTiming();
            }
        }
    }

    private void sendRequest() throws AgentWorkerException, InterruptedException {
        try {
            setRunningStatusAndLogInfo(SENDING_BARE_METAL_RESTORE_REQUEST);
            RestoreProto.BmrRequest.Builder builder =
                    RestoreProto.BmrRequest.newBuilder();

            // AllocCount is the number of set bits in the extent tree, and it also seeds
            // totalAllocatedBlocks for the final consistency check.
            builder.setTargetDevice(DiskSafeFacade.convertDevice(targetDevice));
            builder.setBlockSize(recoveryPoint.getBlockSize());
            builder.setBlockCount(recoveryPoint.getTotalBlockCount());
            builder.setAllocCount(recoveryPoint.getExtentTree().countSetBits());
            builder.setEncrypted(false);

            // setup state variables for tracking
            totalAllocatedBlocks = builder.getAllocCount();

            RestoreProto.BmrRequest bmrRequest = builder.build();

            MasterProto.MasterMessage.Builder msgBuilder =
                    MasterProto.MasterMessage.newBuilder();
            msgBuilder.setBmrRequest(bmrRequest);
            getChannel().write(msgBuilder.build());

            // The agent must acknowledge with REQUEST_OK before any block is sent. IOException and
            // a BlockStoreException from the extent tree are both wrapped as AgentWorkerException.
            MasterProto.MasterMessage response = getChannel().read();
            exceptionIfNotExpectedCommandResponse(response, CommonProto.CommandResponse.eResponse.REQUEST_OK);

        } catch (IOException ex) {
            throw new AgentWorkerException(ex, IO_ERROR_ENCOUNTERED_DURING_BMR_REQUEST);
        } catch (BlockStoreException ex) {
            throw new AgentWorkerException(ex, BLOCKSTORE_ERROR_ENCOUNTERED_DURING_EXTENT_TREE_READ);
        }
    }

    private void getFinishedResponse() throws AgentWorkerException, InterruptedException {
        try {
            // Read only after the end-of-stream message has gone out, and the reply must be
            // REQUEST_FINISHED.
            MasterProto.MasterMessage response = getChannel().read();
            exceptionIfNotExpectedCommandResponse(response, CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
        } catch (IOException ex) {
            throw new AgentWorkerException(ex, IO_ERROR_ENCOUNTERED_WHILE_WAITING_FOR_BMR_RESPONSE);
        }
    }

    @Override
    public void run() throws AgentWorkerException, InterruptedException {
        // make sure the channel is open
        _channel.openIfClosed();
        // Order matters: the agent must accept the request before blocks arrive, and the finished
        // reply is read only after the last stream.
        sendRequest();
        sendAllBlocks();
        getFinishedResponse();

        // Read failures do not abort the restore, so they are reported here as one summary alert
        // giving the failed and allocated counts.
        if (totalBlocksFailed > 0) {
            assureAlertError(BLOCKSTORE_ERROR_ENCOUNTERED_DURING_READING,
                    FAILED_TO_RESTORE_BLOCKS_OUT_OF_TOTAL, totalBlocksFailed, totalAllocatedBlocks);
        }
        // For example, 1000 allocated blocks with 2 failed expects 998 processed; if only 990
        // blocks went out in written streams, a warning lists 1000, 2 and 990.
        if ((totalAllocatedBlocks - totalBlocksFailed) != totalBlocksProcessed) {
            assureAlertWarn(CONSISTENCY_ERRORS_IN_BMR,
                    NOT_ALL_ALLOCATED_BLOCKS_SENT, totalAllocatedBlocks,
                    totalBlocksFailed, totalBlocksProcessed);
        }

    }


}
