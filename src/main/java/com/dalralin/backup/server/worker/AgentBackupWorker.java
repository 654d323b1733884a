/*
 * Runs the server side of an agent backup session: it answers the agent's MD5 checksum requests
 * from the previous recovery point, stores the changed blocks the agent streams back, then records
 * the allocated extents. The single run method owns the whole exchange, reading messages from the
 * channel one at a time and dispatching on their type. The checksum iterator and current checksum
 * persist across MD5 requests, so the agent must ask for blocks in rising order. Disk and volume
 * quotas are checked before any network traffic and again after roughly every 100 MB of received
 * block data.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.blockstore.BlockChecksum;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.ChecksumIterator;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.Md5ChecksumReader;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.net.BackupProto.BackupProgress;
import com.dalralin.backup.server.net.BackupProto.BackupRequest.BackupMode;
import com.dalralin.backup.server.net.BackupProto.BlockData;
import com.dalralin.backup.server.net.BackupProto.BlockDataStream;
import com.dalralin.backup.server.net.BackupProto.Extent;
import com.dalralin.backup.server.net.BackupProto.ExtentStream;
import com.dalralin.backup.server.net.BackupProto.Md5Request;
import com.dalralin.backup.server.net.BackupProto.Md5Request2;
import com.dalralin.backup.server.net.BackupProto.Md5Response2;
import com.dalralin.backup.server.net.CommonProto.CommandResponse;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.Volume;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.worker.IAgentWorker.WorkerState;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.NonLocalizedByteSizeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

public class AgentBackupWorker extends BasicAgentWorker {

	/**
	 * Phases of a backup; getWorkerState folds them into the coarser WorkerState values that
	 * callers see.
	 */
	private static enum BackupTaskState {
		Inactive, Handshaking, TransmittingMd5Sums, TransmittingBlocks, Complete, Error
	};

	@I18NMessage("Failed to delete test database {0}")
	public final static String FAILED_TO_DELETE_TEST_DATABASE = "Errors.Main.failed-to-delete-test-database";

	@I18NMessage("Error while backing up blocks")
	public final static String ERROR_WHILE_BACKING_UP_BLOCKS = "Errors.Main.error-while-backing-up-blocks";

	@I18NMessage("Unable to request backup device")
	public final static String UNABLE_TO_REQUEST_BACKUP_DEVICE = "Errors.Main.unable-to-request-backup-device";

	@I18NMessage("Handshaking")
	public final static String HANDSHAKING = "Messages.Main.handshaking";

	@I18NMessage("Transmitting MD5 sums")
	public final static String TRANSMITTING_MD5_SUMS = "Messages.Main.transmitting-md5-sums";
	
	@I18NMessage("Waiting for agent to begin sending deltas")
	public final static String WAITING_FOR_FIRST_DELTAS_FROM_AGENT = "Messages.Main.waiting-for-first-deltas-from-agent";	
	@I18NMessage("Reading deltas from network")
	public final static String READING_DELTAS_FROM_NETWORK = "Messages.Main.reading-deltas-from-network";
	@I18NMessage("Waiting for agent to confirm replication complete")
	public final static String WAITING_FOR_AGENT_TO_FINISH_REPLICATION = "Messages.Main.waiting-for-agent-to-finish-replication";
	
	@I18NMessage("Reading default excludes from agent")
	public final static String READING_IMPLICIT_EXCLUDES_FROM_AGENT = "Messages.Main.reading-default-excludes-from-agent";
	@I18NMessage("Waiting for the agent to send default excludes")
	public final static String WAITING_FOR_AGENT_TO_SEND_IMPLICIT_EXCLUDES = "Messages.Main.waiting-for-agent-send-implicit-excludes";
	
	@I18NMessage("Transmitting blocks")
	public final static String TRANSMITTING_BLOCKS = "Messages.Main.transmitting-blocks";

	@I18NMessage("Sending MD5 checksum for block #{0}")
	public final static String SENDING_MD5_SUM = "Messages.Main.sending-md5-sum";

	@I18NMessage("Last saved delta for block #{0}")
	public final static String LAST_INSERTED_BLOCK = "Messages.Main.last-inserted-block";

	@I18NMessage("Agent reported error during backup operation")
	public final static String AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL = "Errors.Main.agent-reported-backup-not-successful";

	@I18NMessage("Protocol error, expected block data stream")
	public final static String PROTOCOL_ERROR_BLOCK_DATA_STREAM = "Errors.Main.protocol-error-block-data-stream";
	
	@I18NMessage("Protocol error, expected extent stream")
	public final static String PROTOCOL_ERROR_EXTENT_STREAM = "Errors.Main.protocol-error-extent-stream";

	@I18NMessage("Protocol error, received command finished before end of request")
	public final static String PROTOCOL_ERROR_UNEXPECTED_COMMAND_FINISHED_BEFORE_REQUEST_END = "Errors.Main.protocol-error-unexpected-command-finished-before-request-end";
	
	@I18NMessage("Protocol error, expected request finished")
	public final static String PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED = "Errors.Main.protocol-error-expected-request-finished";

	@I18NMessage("Failed to insert blocks: {0}")
	public final static String FAILED_INSERT_BLOCKS = "Errors.Main.failed-insert-blocks";
	
	@I18NMessage("Failed to insert allocation extents: {0}")
	public final static String FAILED_INSERT_ALLOCATION_EXTENTS = "Errors.Main.failed-insert-allocation-extents";

	@I18NMessage("Failed due to hard quota check")
	public final static String FAILED_DUE_TO_HARD_QUOTA = "Errors.Main.failed-due-to-hard-quota";

	@I18NMessage("Protocol error, expected response containing list of excluded paths")
	public final static String PROTOCOL_ERROR_EXCLUDE_RESPONSE = "Errors.Main.protocol-error-exclude-response";
	
	/**
	 * With 25, a running status update is posted when the stats' block total reaches 25, 50, 75
	 * and so on.
	 */
	public static final int UPDATE_RUNNING_STATUS_EVERY_X_INSERTED_BLOCKS = 25;
	/**
	 * Minimum gap between disk safe update events fired while blocks are being inserted.
	 */
	public static final int POST_UPDATE_EVENTS_EVERY_X_MILLISECONDS = 5000;
	
	/**
	 * The trailing l makes the product long; GB evaluates to 1073741824.
	 */
	private static final Long MB = 1024*1024l;
	private static final Long GB = 1024*1024*1024l;
	/**
	 * 100 * 1048576 = 104857600 bytes of received block payload between quota checks.
	 */
	private static final Long QUOTA_CHECK_BYTES = 100*MB;
	

	AgentBackupSpec _backupSpec;
	RecoveryPointWriter _recoveryPoint;
	BackupMode _mode;
	BackupTaskState _state;
	BackupType _backupType;

	/**
	 * run casts this to Md5ChecksumReader, so a reader of another type fails with a
	 * ClassCastException when the first MD5 request arrives.
	 */
	RecoveryPointReader _md5Reader;	

	/**
	 * Collects timing and progress figures; run brackets each network read, MD5 lookup and block
	 * insert with its start and finish calls.
	 */
	DataProtectionPolicyDeviceStats _deviceStats;

	BackupTaskState getState() {
		return _state;
	}

	/**
	 * Delegates with a null task execution context.
	 */
	public AgentBackupWorker(AgentChannel channel, BackupMode mode, AgentBackupSpec backupSpec, RecoveryPointWriter recoveryPoint, RecoveryPointReader md5Reader, DataProtectionPolicyDeviceStats deviceStats ) {		 
		this(null, channel, mode, backupSpec, recoveryPoint, md5Reader, deviceStats);
	}
	
	public AgentBackupWorker(TaskExecutionContext ctx, AgentChannel channel, BackupMode mode, AgentBackupSpec backupSpec, RecoveryPointWriter recoveryPoint, RecoveryPointReader md5Reader, DataProtectionPolicyDeviceStats deviceStats ) {
		super(ctx, channel);
		_mode = mode;
		_backupSpec = backupSpec;
		_backupType = backupSpec.getBackupType();
		_recoveryPoint = recoveryPoint;
		_md5Reader = md5Reader;

		_deviceStats = deviceStats;
		
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public WorkerState getWorkerState() {
		// Handshaking, TransmittingMd5Sums and TransmittingBlocks all fall through to PROCESSING,
		// as does a null state.
		if (_state == BackupTaskState.Inactive) {
			return WorkerState.INACTIVE;
		}
		else if (_state == BackupTaskState.Complete) {
			return WorkerState.SUCCESS;
		}
		else if (_state == BackupTaskState.Error) {
			return WorkerState.ERROR;
		}
		return WorkerState.PROCESSING;
	}

	@Override
	public void acceptMessage(MasterMessage message)
			throws AgentWorkerException {

	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {

	}

	/**
	 * Protocol order: a quota check, then any mix of MD5 requests, progress messages and block
	 * data streams until a block stream marked end of stream or an extent stream arrives, then
	 * extent streams until their end, then a REQUEST_FINISHED command response. Only after that
	 * last message is the state set to Complete.
	 */
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		try {
			// Checked before the channel is opened, so a full disk fails the task without
			// exchanging any message with the agent.
			checkQuotas();
		} catch (HardQuotaException e) {
			throw new AgentWorkerException(e, FAILED_DUE_TO_HARD_QUOTA);
		}
		
		_channel.openIfClosed();
		ChecksumIterator iter = null;
		BlockChecksum current = null;

		try {
			// Defaults only; both are overwritten from each MD5 request before use.
			long nextStartingBlock = 0;
			int numMd5s = 1;
			// Every inserted block gets the same encryption flag, taken from the backup spec
			// rather than from the block data.
			boolean insertIntoEncryptedDb = _backupSpec.getEncryptionType() != EncryptionType.NONE;
			MasterMessage message = null;

			setVerboseRunningStatus(WAITING_FOR_FIRST_DELTAS_FROM_AGENT);

			while(true) {
				// Checked once per message, so a blocked read still delays an interrupt until the
				// next message arrives.
				checkInterrupt();

				_deviceStats.startNetworkRead();
				message = _channel.read();
				_deviceStats.finishNetworkRead();

				// Sequential MD5 request: up to numMd5s checksums starting at a block number. For
				// example, starting block 100 and count 3 returns the first three stored checksums
				// at or after the skip point, not necessarily blocks 100 to 102.
				if (message.hasMd5Request()) {
					_deviceStats.startReadMD5Sums();

					Md5Request request = message.getMd5Request();
					nextStartingBlock = request.getStartingBlock();
					numMd5s = request.getNumMd5S();	

					

					BlockDataStream.Builder response = BlockDataStream.newBuilder();
					BlockData.Builder blockData = BlockData.newBuilder();
					Md5ChecksumReader reader = (Md5ChecksumReader)_md5Reader;
					
					// Created on the first request and kept for later ones; the iterator only
					// moves forward, so a request with a lower starting block than an earlier one
					// cannot get checksums already passed.
					if(iter == null) {
						iter = new ChecksumIterator(reader);
					}
					if(current == null) {
						current = iter.next();
					}
					// Skips forward until the iterator's next block reaches the requested start or
					// the stored checksums run out.
					while(iter.next_block() < nextStartingBlock && !iter.finished()) {
						current = iter.next();
					}

					int count = 0;
					// Each pass sends the current checksum and then advances, so current always
					// holds the next unsent checksum when the next request arrives.
					while(numMd5s > 0 && !iter.finished()) {						
						blockData.clear();

						if(iter.finished())
							break;

						blockData.setBlockNum(current.getBlockNum());
						byte[] checksum = current.getCheckSum();
						blockData.setMd5Bytes(ByteString.copyFrom(checksum));

						response.addBlocks(blockData);
						numMd5s--;
						count++;

						current = iter.next();
					}


					// Tells the agent that no stored checksums remain beyond this batch.
					response.setIsEndOfStream(iter.finished());

					MasterMessage.Builder messageBuilder = MasterMessage.newBuilder();
					messageBuilder.setBlockDataStream(response);

					
					// Reports the block that will be sent next, not the last one sent.
					if(current != null)
						setVerboseRunningStatus(SENDING_MD5_SUM, current.getBlockNum());
					
					_deviceStats.processedMD5Request(count);
					_deviceStats.finishReadMD5Sums();

					_deviceStats.startWriteMD5SumsToNetwork();
					getChannel().write(messageBuilder.build());
					_deviceStats.finishWriteMD5SumsToNetwork();
					
				} else if (message.hasMd5Request2()) {
					// Sparse MD5 request: the agent lists block numbers and gets back checksums
					// only for those that exist in the previous recovery point.
					_deviceStats.startReadMD5Sums();
					
					int count = 0;
					
					Md5Response2.Builder response = Md5Response2.newBuilder();
					
					Md5Request2 request = message.getMd5Request2();
					int numBlocks = request.getBlockListCount();
					
					Md5ChecksumReader reader = (Md5ChecksumReader)_md5Reader;
					
					if(iter == null) {
						iter = new ChecksumIterator(reader);
					}
					if(current == null && !iter.finished()) {
						current = iter.next();
					}
					
					// Merge walk over two sequences: the index moves on a match or when the stored
					// block is already past the requested one, and the iterator moves on a match
					// or when it is behind. Example: requested 3 and 7, stored 2, 3, 5, 8; 2 is
					// skipped, 3 matches, 5 is skipped, 8 exceeds 7 so 7 is dropped, and only
					// block 3 is returned.
					int checksums_needed = 0;
					while(checksums_needed < numBlocks && !iter.finished()) {
						long block_num = request.getBlockList(checksums_needed);
						// found the requested block
						if(current.getBlockNum() == block_num) {
							response.addBlockNums(current.getBlockNum());
							response.addChecksums(ByteString.copyFrom(current.getCheckSum()));
							
							current = iter.next();
							
							checksums_needed++;
							count++;
						}
						// keep walking
						else if(current.getBlockNum() < block_num) {
							current = iter.next();
						}
						// no checksum for the requested block, move on to the next one
						else {
							checksums_needed++;
						}
					}

					// Exhausted means the stored checksums ran out, which can also stop the loop
					// before every requested block was examined.
					response.setExhausted(iter.finished());
					
					MasterMessage.Builder messageBuilder = MasterMessage.newBuilder();
					messageBuilder.setMd5Response2(response);
					
					_deviceStats.processedMD5Request(count);
					_deviceStats.finishReadMD5Sums();
					
					_deviceStats.startWriteMD5SumsToNetwork();
					getChannel().write(messageBuilder.build());
					_deviceStats.finishWriteMD5SumsToNetwork();
					
				} else if(message.hasBlockDataStream()) {
					// Block data stream: each block carries its number, payload and MD5, and is
					// written into the new recovery point as a changed block.
					_deviceStats.startInsertBlocks();

					BlockDataStream stream = message.getBlockDataStream();
					List<BlockData> blocks = stream.getBlocksList();
					Long insertBytes = 0l;
					for(BlockData blockData : blocks) {
						CompressionType compressType = CompressionType.NONE;
						// The compressed flag only says the payload is compressed; the algorithm
						// comes from the backup spec, and unflagged blocks are stored as NONE.
						if(blockData.getCompressed()) {
							compressType = _backupSpec.getCompressionType();
						}
						

						Block b = new Block(blockData.getBlockNum(), compressType, insertIntoEncryptedDb, 
								blockData.getBlockBytes().toByteArray(), blockData.getMd5Bytes().toByteArray());
						_recoveryPoint.insertChangedBlock(b);

						//Update the "running status" for the block so the status is updated at least every UPDATE_RUNNING_STATUS_EVERY_X_INSERTED_BLOCKS
						updateRunningStatusForInsertedBlock(b);
						// Counts payload bytes as received, compressed or not. With 1 MB blocks
						// the quota is rechecked about every 100 blocks, and the counter resets
						// only when the check passes.
						insertBytes += blockData.getBlockBytes().size();	
						if(insertBytes >= QUOTA_CHECK_BYTES) {
							try {
								checkQuotas();
								insertBytes = 0l;
							} catch (HardQuotaException e) {
								throw new AgentWorkerException(e, FAILED_DUE_TO_HARD_QUOTA);
							}
						}
					}
					_deviceStats.finishInsertBlocks();

					// lastUpdateTimeInMillis starts at 0, so the first block stream always fires
					// an event; later ones fire only when more than 5000 ms have passed since the
					// last one.
					if(new Date().getTime() - lastUpdateTimeInMillis > POST_UPDATE_EVENTS_EVERY_X_MILLISECONDS) {
						EventFacade.fireDiskSafeUpdated(_backupSpec.getDiskSafePointer());
						lastUpdateTimeInMillis = new Date().getTime();
					}

					// The end of the block stream ends the loop; clearing message makes
					// receiveAllocationExtents read the first extent message itself.
					if(stream.getIsEndOfStream()) {
						_deviceStats.endTiming();
						// the extent stream has not been read yet
						message = null;
						break;
					}
				} else if(message.hasBackupProgress()) {
					// Progress messages may arrive between any others and only update the stats.
					handleBackupProgressMsg(message);
				} else if(message.hasCommandResponse()) {
					// Any command response before the block stream ends fails the task:
					// REQUEST_FINISHED as a protocol error, every other response as an
					// agent-reported failure.
					CommandResponse response = message.getCommandResponse();
					if(response.getResponse() == CommandResponse.eResponse.REQUEST_FINISHED) {

						throw new AgentWorkerException(PROTOCOL_ERROR_UNEXPECTED_COMMAND_FINISHED_BEFORE_REQUEST_END);
					}
					else if(response.getResponse() == CommandResponse.eResponse.REQUEST_ERROR) {
						throw new AgentWorkerException(AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL);
					}
					throw new AgentWorkerException(AGENT_REPORTED_BACKUP_NOT_SUCCESSFUL);
				} else if (message.hasExtentStream()) {
					break; //Not a problem, server will auto-receive it below
				} else {
					throw new AgentWorkerException(PROTOCOL_ERROR_BLOCK_DATA_STREAM);
				}
			}

			//Handle the extent stream
			receiveAllocationExtents(message);

			//Should be a command response
			message = _channel.read();
			// After the extents, the only accepted message is a command response of
			// REQUEST_FINISHED; anything else fails the backup even though blocks and extents were
			// already stored.
			if(!message.hasCommandResponse()) {
				//Protocol error..
				throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED);
			}
			if(message.getCommandResponse().getResponse() != CommandResponse.eResponse.REQUEST_FINISHED) {
				throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_REQUEST_FINISHED);
				
			}
			
			// The only place in this class that sets a state.
			_state = BackupTaskState.Complete;
			return;
		} catch(IOException e) {
			throw new AgentWorkerException(e, "Errors.Main.could-not-read-from-socket-channel", e.getLocalizedMessage());
		} catch(BlockStoreException e) {
			throw new AgentWorkerException(e, FAILED_INSERT_BLOCKS, e.getLocalizedMessage() );
		} finally {
			// Releases the checksum iterator whether the backup succeeded, failed or was
			// interrupted.
			if(iter != null) {
				iter.close();
			}
			_deviceStats.endTiming();
		}

	}
	
	/**
	 * Stores allocated extents until an extent stream marked end of stream arrives. A message
	 * already read by run is processed first; a null one means every message is read from the
	 * channel.
	 */
	private void receiveAllocationExtents(MasterMessage existingMessage) throws AgentWorkerException, InterruptedException, IOException, BlockStoreException {
		try {
			// After the handed-in message is used, the flag is set so every later pass reads from
			// the channel.
			boolean readMessage = existingMessage == null;
			while(true) {
				MasterMessage message = null;

				if(readMessage) {
					message = _channel.read();
				} else {
					message = existingMessage;
					readMessage = true;
				}

				// Progress messages are accepted between extent streams without ending the loop.
				if(message.hasBackupProgress()) {
					handleBackupProgressMsg(message);
					continue;
				}

				// Any message other than progress or an extent stream is a protocol error,
				// including a late block data stream.
				if(!message.hasExtentStream()) {
					throw new AgentWorkerException( PROTOCOL_ERROR_EXTENT_STREAM);	
				}

				ExtentStream extentStream = message.getExtentStream();

				// Extents are written one by one, so a store failure part way leaves earlier
				// extents of the same stream inserted.
				for(Extent extent : extentStream.getExtentsList()) {
					_recoveryPoint.insertAllocatedExtent(extent.getStart(), extent.getLength());
				}

				if(extentStream.getIsEndOfStream()) {
					break;
				}
			}	
		} catch(BlockStoreException e) {
			throw new AgentWorkerException(e, FAILED_INSERT_ALLOCATION_EXTENTS, e.getLocalizedMessage());
		}

	}
	
	
	/**
	 * Copies the agent's processed and total block counts into the device stats.
	 */
	private void handleBackupProgressMsg(MasterMessage message) {
		BackupProgress progress = message.getBackupProgress();
		_deviceStats.setProgressTotalBlocksProcessed(progress.getTotalBlocksProcessed());
		_deviceStats.setProgressTotalBlocksToProcess(progress.getTotalBlocksToProcess());
	}

	/**
	 * Fails with HardQuotaException when a disk holding the working directory or the disk safe, or
	 * the disk safe's volume, is past its hard quota; soft quotas only raise warnings. Disk quotas
	 * are minimum percentages of free space; volume quotas are byte sizes.
	 */
	private void checkQuotas() throws AgentWorkerException, HardQuotaException {
		ServerProperties serverProperties;
		try {
			serverProperties = ServerFacade.getServerProperties();
		} catch (IOException e) {
			throw new AgentWorkerException(e, "Messages.Main.failed-to-read-quotas-from-disk");
		}
		Integer hardQuota = serverProperties.getHardQuota();
		Integer softQuota = serverProperties.getSoftQuota();
		
		
		// A set, so identical working directory and disk safe paths are checked once.
		Set<File> items = new HashSet<File>();
		
		File wd;
		try {
			// The canonical working directory is included because the server's own disk is also
			// subject to the quota.
			wd = new File(new File(".").getCanonicalPath());
		} catch (IOException e) {
			throw new AgentWorkerException(e, "Messages.Main.failed-to-read-quotas-from-disk");
		}
		items.add(wd);
		items.add(new File(_backupSpec.getDiskSafePath()));
		
		List<String> seen = new ArrayList<String>();
		// Any path that cannot be resolved or whose disk cache entry is unavailable, unloaded or
		// failed is skipped with a warning, so the check goes on with less data instead of
		// failing.
		for(File item : items) {
			String canonicalPath = null;
			try {
				canonicalPath = item.getCanonicalPath();
			} catch (IOException e) {
				assureAlertWarn("Errors.Main.inaccurate-quota-check", "Errors.Main.failed-to-determing-canonical-path-for-file", item.getPath());
				continue;
			}
			
			NativeDiskCacheEntry diskCacheEntry = null;
			
			try {
				diskCacheEntry = NativeDiskCache.getInstance().getCacheEntry(canonicalPath);
			} catch (CacheUpdateException e) {
				assureAlertWarnWithException(e, "Errors.Main.inaccurate-quota-check", "Errors.Main.storage-cache-reported-an-error-reading-the-native-disk", canonicalPath);
				continue;
			}
			if(!diskCacheEntry.getLoaded()) {
				assureAlertWarn("Errors.Main.inaccurate-quota-check", "Errors.Main.storage-cache-has-not-yet-read-the-native-disk", canonicalPath);
				continue;
			}
			
			if(diskCacheEntry.getLoadException() != null) {
				assureAlertWarnWithException(diskCacheEntry.getLoadException(), "Errors.Main.inaccurate-quota-check", "Errors.Main.storage-cache-reported-an-error-reading-the-native-disk", canonicalPath);
				continue;
			}
			
			NativeDisk nativeDisk = diskCacheEntry.getNativeDisk();
			
			// Two paths on the same device are checked only once, keyed by device name.
			if(seen.contains(nativeDisk.getDevice())) {
				continue;
			}
			seen.add(nativeDisk.getDevice());
			

			Long freeSpace = nativeDisk.getFreeBytes();
			Long capacity = nativeDisk.getCapacityBytes();
			// Free space as a percentage of capacity: 40 GB free of 500 GB gives 8.0.
			Double percentFree = ( freeSpace.doubleValue() / capacity.doubleValue() ) * 100;
			
			// Compared against the hard quota first; with 8.0 percent free, a hard quota of 5
			// passes and a soft quota of 10 then triggers the warning.
			if(percentFree < (double)hardQuota) {
				assureAlertError("Messages.Main.hard-quota-has-been-reached", "Messages.Main.hard-quota-has-been-reached");
				assureAlertError("Messages.Main.hard-quota-has-been-reached", "Messages.Main.backup-would-exceed-hard-quota", hardQuota, nativeDisk.getDevice());
				assureAlertError("Messages.Main.hard-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", freeSpace/MB, capacity/GB, percentFree.longValue());
				throw new HardQuotaException();				
			} else if(percentFree < (double)softQuota) {
				// The soft quota warnings are added only if the task has no alert under that key
				// yet, so repeated checks during one backup do not stack them.
				if(TaskFacade.containsAlertWithKey(ctx, "Messages.Main.soft-quota-has-been-reached") == null) {						
					assureAlertWarn("Messages.Main.soft-quota-has-been-reached", "Messages.Main.soft-quota-has-been-reached");
					assureAlertWarn("Messages.Main.soft-quota-has-been-reached", "Messages.Main.backup-will-exceed-soft-quota", softQuota, nativeDisk.getDevice());
					assureAlertWarn("Messages.Main.soft-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", freeSpace/MB, capacity/GB, percentFree.longValue());
				}
			}	

		}
		
		// Check the volume quota if the disk safe belongs to a volume
		if(_backupSpec.getDiskSafePointer().getVolume() != null) {
			// Volume quotas compare bytes used against byte limits, measured by on-disk size or
			// total delta size depending on the quota type.
			Volume volume = _backupSpec.getDiskSafePointer().getVolume();
			VolumeCacheEntry cacheEntry = (VolumeCacheEntry) VolumeCache.getInstance().getCacheEntry(volume);
			Double volumeSoftQuota = volume.getSoftQuota();
			Double volumeHardQuota = volume.getHardQuota();
			VolumeQuotaType type = volume.getVolumeQuotaType();
			
			Double currentUsage = 0d;
			String friendlySoftQuota = null;
			String friendlyHardQuota = null;
			String friendlyRemainingBytes = null;
			// For any other quota type, usage stays 0 and the friendly strings stay null.
			switch (type) {
			case ON_DISK_SIZE:
				currentUsage = cacheEntry.getOnDiskSize().doubleValue();
				friendlySoftQuota = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
				friendlyHardQuota = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
				
				friendlyRemainingBytes = NonLocalizedByteSizeFormatter.getFriendlyString((volumeHardQuota-currentUsage));
				break;
			case DELTA_SIZE:
				currentUsage = cacheEntry.getTotalDeltaSize().doubleValue();
				friendlySoftQuota = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
				friendlyHardQuota = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
				
				friendlyRemainingBytes = NonLocalizedByteSizeFormatter.getFriendlyString((volumeHardQuota-currentUsage));
				break;

			default:
				break;
			}
						
			// Usage above the hard limit always aborts, but its warnings are added only once per
			// task.
			if(currentUsage > volumeHardQuota) {
				Double percentOver = currentUsage / volumeHardQuota;
				
				if(TaskFacade.containsAlertWithKey(ctx, "Messages.Main.volume-hard-quota-has-been-reached") == null) {
					assureAlertWarn("Messages.Main.volume-hard-quota-has-been-reached", "Messages.Main.volume-hard-quota-has-been-reached");
					assureAlertWarn("Messages.Main.volume-hard-quota-has-been-reached", "Messages.Main.backup-would-exceed-volume-hard-quota", friendlyHardQuota, volume.getName());
					assureAlertWarn("Messages.Main.volume-hard-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", friendlyRemainingBytes, friendlyHardQuota, percentOver.longValue());											
				}
				throw new HardQuotaException();
			} else  if(currentUsage > volumeSoftQuota) {
				// Ratio of usage to the soft limit, passed to the message as a whole number, so
				// 1.4 times the limit is shown as 1.
				Double percentOver = currentUsage / volumeSoftQuota;
				
				if(TaskFacade.containsAlertWithKey(ctx, "Errors.Main.volume-soft-quota-has-been-reached") == null) {
					assureAlertWarn("Errors.Main.volume-soft-quota-has-been-reached", "Errors.Main.volume-soft-quota-has-been-reached");
					assureAlertWarn("Errors.Main.volume-soft-quota-has-been-reached", "Messages.Main.backup-will-exceed-volume-soft-quota", friendlySoftQuota, volume.getName());
					assureAlertWarn("Errors.Main.volume-soft-quota-has-been-reached", "Messages.Main.mb-remaining-of-total-capacity", friendlyRemainingBytes, friendlyHardQuota, percentOver.longValue());											
				}
			}
			
		}
	}

	/**
	 * Shared between successive block data streams in run to space out disk safe update events.
	 */
	Long lastUpdateTimeInMillis = 0l;

	/**
	 * Saves off the num_blocks processed and checks to see if we should send the
	 * running status for the task.
	 */
	void updateRunningStatusForInsertedBlock(final Block block) {
		_deviceStats.processedBlock(block);	

		// Uses the stats' running block total rather than a count local to this stream, so the 25
		// block interval carries over between streams.
		if( (_deviceStats.getCurrentTotalBlocks() % UPDATE_RUNNING_STATUS_EVERY_X_INSERTED_BLOCKS) == 0) {
			setVerboseRunningStatus(LAST_INSERTED_BLOCK, block.getBlockNum());			
		}
	}

}
