/*
 * Runs one synchronous replication request against an agent. run builds a BackupRequest from the
 * AgentBackupSpec and writes it, then expects a REQUEST_OK command response. It then reads
 * messages until a BackupResponse arrives, passing snapshot and exclusion progress to the optional
 * device stats and to the running status. The response's session key, MD5 flag, block counts and
 * default excluded paths are stored in fields that the getters expose, and successful becomes true
 * only after all of them are stored. acceptMessage and fire do nothing, so callers must use run.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class AgentBackupRequestWorker extends BasicAgentWorker {

	@I18NMessage("Sending replication request")
	public final static String  SENDING_BACKUP_REQUEST = "Messages.Main.sending-backup-request";
	
	@I18NMessage("Reading replication response from agent")
	public final static String READING_BACKUP_RESPONSE = "Messages.Main.reading-backup-response";
	
	@I18NMessage("Unable to request replication")
	public final static String UNABLE_TO_REQUEST_BACKUP_DEVICE = "Errors.Main.unable-to-request-backup-device";
	
	@I18NMessage("The agent encountered an error during replication")
	public final static String THE_AGENT_ENCOUNTERED_AN_ERROR_DURING_BACKUP = "Errors.Main.the-agent-encountered-an-error-during-backup";
	
	@I18NMessage("Taking snapshot")
	public final static String BACKUP_STATE_STARTING_SNAPSHOT = "Messages.Main.backup-state-starting-snapshot";
	
	@I18NMessage("Finished snapshot")
	public final static String BACKUP_STATE_FINISHED_SNAPSHOT = "Messages.Main.backup-state-finished-snapshot";
	
	@I18NMessage("Excluding files/folders")
	public final static String BACKUP_STATE_STARTING_EXCLUDES = "Messages.Main.backup-state-starting-excludes";
	
	@I18NMessage("Finished excluding files/folders")
	public final static String BACKUP_STATE_FINISHED_EXCLUDES = "Messages.Main.backup-state-finished-excludes";
	
	AgentBackupSpec _backupSpec;
	BackupProto.BackupRequest.BackupMode _mode;
	
	private byte[] _newSessionKey;
	/**
	 * Filled from the filesystem section of the response; both stay 0 if run never reaches a
	 * BackupResponse.
	 */
	private long fileSystemNumBlocks = 0;
	private long fileSystemNumAllocatedBlocks = 0;
	private boolean _needMd5s;
	/**
	 * Set true as the last step of a run that received and stored a BackupResponse; any exception
	 * before that leaves it false.
	 */
	private boolean successful = false;
	/**
	 * Null until run stores the response's list or the setter is called.
	 */
	private List<String> defaultPathsExcluded;
	
	/**
	 * May be null; every use below is guarded by a null check, so a run without stats still
	 * reports status.
	 */
	DataProtectionPolicyDeviceStats _deviceStats;
	
	/**
	 * Delegates with a null TaskExecutionContext.
	 */
	public AgentBackupRequestWorker(AgentChannel channel, BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec backupSpec, DataProtectionPolicyDeviceStats dpStats) {
		this(null, channel, mode, backupSpec, dpStats);
	}
	
	public AgentBackupRequestWorker(TaskExecutionContext context, AgentChannel channel, BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec backupSpec, DataProtectionPolicyDeviceStats dpStats) {
		super(context, channel);
		this._mode = mode;
		this._backupSpec = backupSpec;
		this._deviceStats = dpStats;
	}

	
	@Override
	public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException {
		// There are no messages processed in this worker.
		// All messages are processed in the run method.
		// This worker is, by design, synchronous only.
		
		
	}

	@Override
	public void fire() throws AgentWorkerException {
		
		
		
	}

	@Override
	public WorkerState getWorkerState() {

		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}
	
	/**
	 * Builds and writes exactly one MasterMessage carrying the BackupRequest. compression_type and
	 * encryption_type arrive as enum ordinals, so the agent receives positions, not names, and
	 * reordering those enum constants changes what is sent.
	 */
	private void sendBackupRequest(
			int compression_level, 
			int compression_type, 
			int encryption_type, 
			boolean enc_net, 
			boolean force_md5_check, 
			boolean isSeed,
			String deviceID,
			byte[] sessionKeyBytes,
			boolean skipAllVssWriters,
			List<BackupProto.FileExclusion> fileExclusions,
			List<InstanceDiscovery> databaseInstances
			) throws IOException, InterruptedException {
		
		setVerboseRunningStatus(SENDING_BACKUP_REQUEST);
		
		BackupProto.BackupRequest.Builder builder = BackupProto.BackupRequest.newBuilder();
		builder.setMode(_mode);
		builder.setCompressionLevel(compression_level);
		builder.setCompressionType(compression_type);
		builder.setEncryptionType(encryption_type);
		builder.setForceMd5Check(force_md5_check);
		builder.setSkipAllVssWriters(skipAllVssWriters);
		builder.setIsSeed(isSeed);
		builder.setDeviceContentId(deviceID);
		builder.addAllFileExclusions(fileExclusions);
		// A null key leaves the optional session key field unset.
		if(sessionKeyBytes != null)
			builder.setSessionKey( ByteString.copyFrom( sessionKeyBytes ));

		// A null list adds no DbInfo entries. Each discovered instance becomes one entry tagged
		// MySQL, with its port, login and password.
		if(databaseInstances != null){
			for(InstanceDiscovery db : databaseInstances){
				BackupProto.DatabaseInfo.Builder dbInfoBuilder = BackupProto.DatabaseInfo.newBuilder();
				dbInfoBuilder.setType(BackupProto.DatabaseInfo.DatabaseType.MySQL);
				dbInfoBuilder.setPort(db.getPortNumber());
				dbInfoBuilder.setLogin(db.getUsername());
				dbInfoBuilder.setPass(db.getPassword());
				builder.addDbInfo(dbInfoBuilder.build());
			}
		}

		com.dalralin.backup.server.net.MasterProto.MasterMessage.Builder msgbuilder = MasterProto.MasterMessage.newBuilder();
		msgbuilder.setBackupRequest( builder );
		getChannel().write( msgbuilder.build() );
	}
	/**
	 * Converts each facade exclusion to its protobuf form, keeping list order and the pattern,
	 * recursive and advanced flags. An empty list gives an empty result, and a null list throws
	 * NullPointerException at the loop.
	 */
	public List<com.dalralin.backup.server.net.BackupProto.FileExclusion> fileExcludesToMsg(List<FileExclusion> fileExcludes){
		List< com.dalralin.backup.server.net.BackupProto.FileExclusion> msgs = new ArrayList<com.dalralin.backup.server.net.BackupProto.FileExclusion>();
		for( FileExclusion fileExclude : fileExcludes ) {
			com.dalralin.backup.server.net.BackupProto.FileExclusion.Builder builder =
				com.dalralin.backup.server.net.BackupProto.FileExclusion.newBuilder();
			builder.setExclusionPattern( fileExclude.getExclusionPattern() );
			builder.setIsRecursive( fileExclude.getIsRecursive() );
			builder.setIsAdvanced( fileExclude.getIsAdvanced() );				
			msgs.add( builder.build() );
		}
		return msgs;
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		checkInterrupt();
		
		try {

			// Compression level, encryptNet, forceMD5, seed and skipAllVSSWriters are boxed in the
			// spec and unboxed here, so a null in any of them throws NullPointerException.
			// Compression and encryption types must also be set for ordinal() to work.
			sendBackupRequest(
					_backupSpec.getCompressionLevel(),
					_backupSpec.getCompressionType().ordinal(),
					_backupSpec.getEncryptionType().ordinal(),
					_backupSpec.getEncryptNet(),
					_backupSpec.getForceMD5(),
					_backupSpec.getSeed(),
					_backupSpec.getDeviceID(),
					_backupSpec.getLastSessionKey(),
					_backupSpec.getSkipAllVSSWriters(),
					fileExcludesToMsg( _backupSpec.getExclusions() ),
					_backupSpec.getDatabaseInstances()
				);
			
			BackupProto.BackupResponse response = null;

			checkInterrupt();

			// The first reply must be a REQUEST_OK command response. Only after
			// exceptionIfNotExpectedCommandResponse has checked it does the progress loop begin.
			setVerboseRunningStatus("Messages.Main.waiting-for-agent-to-accept-request");
			MasterProto.MasterMessage msg = _channel.read();
			exceptionIfNotExpectedCommandResponse(msg, CommonProto.CommandResponse.eResponse.REQUEST_OK);
			
			// Leaves only through the break on a BackupResponse or by an exception. checkInterrupt
			// runs before each blocking read, so it is consulted once per incoming message.
			while (true) {
				checkInterrupt();
				setVerboseRunningStatus("Messages.Main.waiting-for-response-from-agent");
				// Block until the msg comes in.
				msg = _channel.read();
				if(msg.hasCommandResponse()) {
					
					handleUnExpectedCommandResponse(msg);
					
				} else if(msg.hasBackupResponse()) {
					response = msg.getBackupResponse();
					break;
				
				} else if(msg.hasBackupStateNotification()) {
					// The four checks below are independent. A state other than these four updates
					// nothing, and the loop goes on to the next read.
					BackupProto.BackupStateNotification.BackupState state = msg.getBackupStateNotification().getBackupState();
					
					
					
					if(state == BackupProto.BackupStateNotification.BackupState.StartingSnapshot){
						if(_deviceStats!=null)
							_deviceStats.startedSnapshot();
						
						setRunningStatusAndLogInfo(BACKUP_STATE_STARTING_SNAPSHOT);
					}
					if(state == BackupProto.BackupStateNotification.BackupState.FinishedSnapshot){
						if(_deviceStats!=null)
							_deviceStats.finishedSnapshot();
						
						setRunningStatusAndLogInfo(BACKUP_STATE_FINISHED_SNAPSHOT);
					}
					if(state == BackupProto.BackupStateNotification.BackupState.StartingExcludes){
						if(_deviceStats!=null)
							_deviceStats.startedExcludes();	
						
						setRunningStatusAndLogInfo(BACKUP_STATE_STARTING_EXCLUDES);
					}
					if(state == BackupProto.BackupStateNotification.BackupState.FinishedExcludes){
						if(_deviceStats!=null)
							_deviceStats.finishedExcludes();
						
						setRunningStatusAndLogInfo(BACKUP_STATE_FINISHED_EXCLUDES);
					}
				} else {

					unrecognizedMessageException();
				}
			}
			
			// response is non-null here, because the loop exits normally only through the break
			// that follows its assignment.
			_newSessionKey = response.getNewSessionKey().toByteArray();
			_needMd5s = response.getNeedMd5S();
			
			fileSystemNumBlocks = response.getDevice().getFilesystem().getNumBlocks();
			fileSystemNumAllocatedBlocks = response.getDevice().getFilesystem().getNumAllocatedBlocks();
			
			defaultPathsExcluded = new ArrayList<String>(response.getDefaultPathsExcludedList());
			
			successful = true;
				
				
				
				
		} catch(IOException e) {
			// IOException from both the request write and the channel reads is wrapped here.
			// InterruptedException passes through unwrapped.
			throw new AgentWorkerException(e, UNABLE_TO_REQUEST_BACKUP_DEVICE);
		}
			
			
			
		}

	/**
	 * This and the other result getters return the fields as run left them: 0, false or null
	 * before a successful run.
	 */
	public long getFileSystemNumBlocks() {
		return fileSystemNumBlocks;
	}
	
	public long getFileSystemNumAllocatedBlocks() {
		return fileSystemNumAllocatedBlocks;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getNewSessionKey() {
		return _newSessionKey;
	}

	public boolean getNeedMd5s() {
		return _needMd5s;
	}

	public boolean getSuccessful() {
		return successful;
	}

	public List<String> getDefaultPathsExcluded() {
		return defaultPathsExcluded;
	}

	/**
	 * Replaces the list taken from the response; a later run would overwrite it again.
	 */
	public void setDefaultPathsExcluded(List<String> defaultPathsExcluded) {
		this.defaultPathsExcluded = defaultPathsExcluded;
	}
	
	
	
}
