/*
 * Restores selected files from a recovery point to a connected agent. It reads each object from
 * the backed-up file system and streams it over the agent channel. run resolves the source and
 * target bases and sends a FileRestoreRequest, then walks one of three selection shapes in the
 * spec: a condensed path tree, a flat list of names, or a source-to-target map. These mostly
 * funnel into sendObject, which dispatches on the inode's type bits to a per-type sender that
 * sends a FileInfo and waits for a FileRestoreStatus; regular files then stream FileData chunks.
 * Each outcome is queued in restoredFiles, which a background FlushFilesThread persists about
 * every two seconds while the restore runs.
 */
package com.dalralin.backup.server.worker;

import com.google.protobuf.ByteString;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Device;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.fs.ext4.Ext4Inode;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.ntfs.NtfsInode;
import com.dalralin.backup.server.fs.reiserfs.StatDataItem;
import com.dalralin.backup.server.net.CommonProto.CommandResponse;
import com.dalralin.backup.server.net.CommonProto.CommandResponse.eResponse;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.net.RestoreProto.FileData;
import com.dalralin.backup.server.net.RestoreProto.FileInfo;
import com.dalralin.backup.server.net.RestoreProto.FileRestoreRequest;
import com.dalralin.backup.server.net.RestoreProto.FileRestoreStatus;
import com.dalralin.backup.server.net.RestoreProto.FileRestoreStatusEnum;
import com.dalralin.backup.server.net.RestoreProto.LinuxFileDetails;
import com.dalralin.backup.server.net.RestoreProto.WindowsFileDetails;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.pojo.RestoredFile;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * run fills the base paths and ACL flags that the send methods read, so sendRequest, sendFileTree
 * and sendFileList need analyzeRequest to have run first; run keeps that order.
 */
public class AgentRestoreFilesWorker extends BasicAgentWorker {
	private static Logger logger = LoggerFactory.getLogger(AgentRestoreFilesWorker.class.getName());

	private RecoveryPoint recoveryPoint;
	private FileRestoreSpec fileRestoreSpec;
	private FileRestoreStats fileRestoreStats;
	private boolean connectedToWindows;
	/**
	 * Upper bound, 64 KiB, on the payload of each FileData message sent by sendFile.
	 */
	private final int CHUNK_SIZE = 65536;
	/**
	 * Id shared by the FileInfo and FileData messages of the object being sent; sendObject
	 * advances it only after a successful send, so a failed object's id is reused by the next
	 * object.
	 */
	private long nextFileID = 0;
	/**
	 * Base paths as strings: sourceBase from the spec, targetBase possibly the alternate location.
	 * analyzeRequest fills them and the tokenized lists below, which sendObject prefixes onto
	 * relative components.
	 */
	private String sourceBase;
	private String targetBase;
	private List<String> sourceBaseComponents;
	private List<String> targetBaseComponents;
	/**
	 * Outcome queue shared with FlushFilesThread; every access synchronizes on the list itself,
	 * and the flush thread empties it on each pass.
	 */
	private List<ReportedRestoredFile> restoredFiles = new LinkedList<ReportedRestoredFile>();
	/**
	 * Copied from the spec in run; they set the restore flags in WindowsFileDetails and decide
	 * whether a security descriptor is read at all.
	 */
	private boolean restoringSacls;
	private boolean restoringDacls;
	/**
	 * Latch so only the first ACL problem of a run raises an alert; later problems are sent with
	 * an empty descriptor and no further alert.
	 */
	private boolean errorRestoringAcls;
	/**
	 * Latch so the failure alert and context save in addRestoredFile happen once per worker.
	 */
	private boolean haveFailedFiles = false;
	/**
	 * Counts objects whose send completed inside sendObject; directories sent directly by
	 * sendFileTree are not counted.
	 */
	protected Integer totalFilesRestored = 0;

	/**
	 * Message keys for the i18n logger; the annotation holds the default text and {n} marks
	 * positional arguments, e.g. LOG_FILE_RESTORE_ERROR takes the path and the cause's message.
	 */
	@I18NMessage("Error updating database with restored file")
	public static final String ERROR_RECORDING_RESTORED_FILE = "Errors.Main.error-recording-restored-file";

	@I18NMessage("{0}")
	public static final String AGENT_ERROR_RESTORING_FILE = "Errors.Main.agent-error-restoring-file";

	@I18NMessage("Error restoring file ''{0}'' {1}")
	public static final String LOG_FILE_RESTORE_ERROR = "Errors.Main.log-file-restore-error";

	@I18NMessage("Error sending file restore request")
	public static final String ERROR_SENDING_FILE_RESTORE_REQUEST = "Errors.Main.error-sending-file-restore-request";

	@I18NMessage("Error sending file data")
	public static final String ERROR_SENDING_FILE_DATA = "Errors.Main.error-sending-file-data";

	@I18NMessage("Error sending directory")
	public static final String ERROR_SENDING_DIRECTORY = "Errors.Main.error-sending-directory";

	@I18NMessage("Error finishing file restore")
	public static final String ERROR_FINISHING_FILE_RESTORE = "Errors.Main.error-finishing-file-restore";

	@I18NMessage("Failed to read file system")
	public static final String FAILED_TO_READ_FILE_SYSTEM = "Errors.Main.failed-to-read-file-system";

	@I18NMessage("IO error while sending data: {0}")
	public static final String IO_ERROR_WHILE_SENDING_DATA = "Errors.Main.io-error-while-sending-data";

	@I18NMessage("Restoring selected items")
	public static final String RESTORING_SELECTED_ITEMS = "Messages.Main.restoring-selected-items";

	@I18NMessage("Restore complete")
	public static final String RESTORE_COMPLETE = "Messages.Main.restore-complete";

	@I18NMessage("Restoring files")
	public static final String RESTORING_FILES = "Messages.Main.restoring-files";

	@I18NMessage("Restoring {0}")
	public static final String RESTORING = "Messages.Main.restoring";

	@I18NMessage("Sending restore request to agent")
	public static final String SENDING_RESTORE_REQUEST = "Messages.Main.sending-restore-request";

	@I18NMessage("Restoring {0} to {1}")
	public static final String RESTORING_TO_ALTERNATE_LOCATION = "Messages.Main.restoring-to-alternate-location";

	@I18NMessage("Restoring {0} ({1} out of {2})")
	public static final String VERBOSE_FILE_TRANSFER_RUNNING_STATUS = "Messages.Main.transferred-x-out-of-y";

	@I18NMessage("Sending attributes for {0}")
	public static final String SENDING_INFO_FOR_OBJECT = "Messages.Main.sending-info-for-object";

	@I18NMessage("Error restoring NTFS ACL for object {0} - the security ID could not be located in $Secure. Please double check all restored file ACLs")
	public static final String ERROR_RESTORING_NTFS_ACLS = "Messages.Main.error-restoring-ntfs-acls";
	
	@I18NMessage("No ACLs will be restored, because the $Secure file could not be loaded. Please check your logs")
	public static final String ERROR_SECURE_FILE_WASNT_LOADED = "Messages.Main.error-secure-file-wasnt-loaded";

	@I18NMessage("Error retrieving NTFS ACL data: {0}")
	public static final String ERROR_GETTING_NTFS_ACLS = "Errors.Main.error-getting-ntfs-acl-info";
	
	@I18NMessage("Skipping NTFS ACLs")
	public static final String NOT_RESTORING_NTFS_ACLS = "Messages.Main.not-restoring-ntfs-acls";

	/**
	 * Used without a task context, so the stats object gets a null id.
	 */
	public AgentRestoreFilesWorker(FileRestoreSpec fileRestoreSpec,
			AgentChannel channel, boolean connectedToWindows,
			RecoveryPoint recoveryPoint) {
		this(null, fileRestoreSpec, channel, connectedToWindows, recoveryPoint);
	}

	public AgentRestoreFilesWorker(TaskExecutionContext ctx,
			FileRestoreSpec fileRestoreSpec, AgentChannel channel,
			boolean connectedToWindows, RecoveryPoint recoveryPoint) {
		super(ctx, channel);
		this.recoveryPoint = recoveryPoint;
		this.fileRestoreSpec = fileRestoreSpec;
		this.connectedToWindows = connectedToWindows;
		// Stats are keyed by the context id when one exists.
		this.fileRestoreStats = new FileRestoreStats(ctx == null ? null : ctx.getId());
		errorRestoringAcls = false;
	}

	/**
	 * Runs the main constructor, then replaces the stats it created with the caller's object so
	 * progress is counted there.
	 */
	public AgentRestoreFilesWorker(TaskExecutionContext ctx,
			FileRestoreSpec fileRestoreSpec, FileRestoreStats fileRestoreStats,
			AgentChannel channel, boolean connectedToWindows,
			RecoveryPoint recoveryPoint) {
		this(ctx, fileRestoreSpec, channel, connectedToWindows, recoveryPoint);
		this.fileRestoreStats = fileRestoreStats;
	}

	@Override
	public void acceptMessage(MasterMessage message) throws AgentWorkerException {
	}

	@Override
	public void fire() throws AgentWorkerException {
	}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	public Integer getTotalFilesRestored() {
		return totalFilesRestored;
	}

	/**
	 * Opens the restore session by telling the agent the target base and overwrite policy, then
	 * blocks for a reply that exceptionIfNotExpectedCommandResponse checks against REQUEST_OK.
	 * targetBase must already be set by analyzeRequest.
	 */
	public void sendRequest() throws AgentWorkerException, InterruptedException {
		try {
			FileRestoreRequest.Builder req = FileRestoreRequest.newBuilder();
			req.setBaseLocation(targetBase);
			req.setOverwriteExisting(fileRestoreSpec.getOverWriteExisting());
			MasterMessage.Builder builder = MasterMessage.newBuilder();
			builder.setFileRestoreRequest(req);
			getChannel().write(builder.build());
			MasterMessage response = _channel.read();
			exceptionIfNotExpectedCommandResponse(response,
					eResponse.REQUEST_OK);
		} catch (IOException ex) {
			throw new AgentWorkerException(ex, ERROR_SENDING_FILE_RESTORE_REQUEST);
		}
	}

	/**
	 * Joins components with the target platform's separator. On Windows no leading separator is
	 * added, so [C:, Users, a.txt] gives C:\Users\a.txt. Otherwise [home, u, a.txt] gives
	 * /home/u/a.txt, or home/u/a.txt when omitLeadingSlash is true; an empty list with the slash
	 * kept gives /.
	 */
	protected static String convertToOsPath(List<String> components,
			boolean windows, boolean omitLeadingSlash) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		if (windows) {
			for (String str : components) {
				if (first) {
					sb.append(str);
					first = false;
				} else {
					sb.append("\\");
					sb.append(str);
				}
			}
		} else {
			// The leading slash exists only on this branch; getBasicFileInfoBuilder omits it so
			// paths stay relative to the base sent in the request.
			if (!omitLeadingSlash) 
				sb.append("/");
			for (String str : components) {
				if (first) {
					sb.append(str);
					first = false;
				} else {
					sb.append("/");
					sb.append(str);
				}
			}
		}
		return sb.toString();
	}

	// Maps the file type bits of a POSIX mode to the protocol file type
	FileInfo.FileType modeToFileType(int mode) {
		// Masking with 0xf000 keeps only the type bits. Mode 33188 (octal 100644) masks to 32768,
		// a regular file, and 16877 (octal 40755) masks to 16384, a directory; unrecognised values
		// fall back to FT_FILE.
		switch (mode & 0xf000) {
		case 40960:
			return FileInfo.FileType.FT_SYMLINK;
		case 32768:
			return FileInfo.FileType.FT_FILE;
		case 16384:
			return FileInfo.FileType.FT_DIRECTORY;
		case 8192:
			return FileInfo.FileType.FT_CHAR_DEV;
		case 24576:
			return FileInfo.FileType.FT_BLOCK_DEV;
		case 4096:
			return FileInfo.FileType.FT_FIFO;
		case 49152:
			return FileInfo.FileType.FT_SOCKET;
		default:
			return FileInfo.FileType.FT_FILE;
		}
	}

	/**
	 * Returns the inode's security descriptor bytes, or an empty ByteString when none is available
	 * or reading fails. Only the first such problem in a run is alerted through the
	 * errorRestoringAcls latch: the null case warns, while the exception case reports an error
	 * with its cause.
	 */
	private ByteString getNtfsInodeACL(String filePath, NtfsInode inode) {
		ByteString secDescBuf = ByteString.EMPTY;
		try {
			byte[] buf = inode.getAcl().getByteArray();
			if (buf != null) {
				secDescBuf = ByteString.copyFrom(buf);
			} else {
				if (!errorRestoringAcls) {
					assureAlertWarn(
						"Errors.Main.errors-encountered-during-file-restore", 
						ERROR_RESTORING_NTFS_ACLS, 
						filePath);
				errorRestoringAcls = true;
				}
			}
		} catch (LocalizedException e) {
			if (!errorRestoringAcls) {
				assureAlertErrorWithException(
					e,
					"Errors.Main.errors-encountered-during-file-restore",
					ERROR_GETTING_NTFS_ACLS, 
					filePath);
				errorRestoringAcls = true;
			}
		}
		return secDescBuf;
	}
	
	/**
	 * Builds the FileInfo fields every object type shares: path relative to the target base, size,
	 * type from the mode, and the current nextFileID. Linux details are added for Ext4Inode and
	 * StatDataItem inodes, Windows details for NtfsInode; each caller then adds its type-specific
	 * fields and sends the result.
	 */
	private FileInfo.Builder getBasicFileInfoBuilder(List<String> components, Inode inode) {
		// Make the file path based on whether this is windows or linux.
		String filePath = convertToOsPath(components, connectedToWindows, true);

		// Create the file info
		FileInfo.Builder infoBuilder = FileInfo.newBuilder();
		infoBuilder.setFileSize(inode.getSize());
		infoBuilder.setFilePath(filePath);
		infoBuilder.setFileType(modeToFileType(inode.getMode()));
		infoBuilder.setFileId(nextFileID);

		if (inode instanceof Ext4Inode || inode instanceof StatDataItem) {
			LinuxFileDetails.Builder linuxFileDetailsBuilder = LinuxFileDetails.newBuilder();
			linuxFileDetailsBuilder.setMode(inode.getMode());
			// User and group ids are narrowed to int to fit the protocol fields.
			linuxFileDetailsBuilder.setUid((int) inode.getUserId());
			linuxFileDetailsBuilder.setGid((int) inode.getGroupId());
			linuxFileDetailsBuilder.setAccessTime(inode.getAccessTime());
			linuxFileDetailsBuilder.setModifyTime(inode.getModifyTime());
			linuxFileDetailsBuilder.setChangeTime(inode.getChangedTime());
			infoBuilder.setLinuxDetails(linuxFileDetailsBuilder);
		}

		if (inode instanceof NtfsInode) {
			NtfsInode ntfsInode = (NtfsInode) inode;
			WindowsFileDetails.Builder win = WindowsFileDetails.newBuilder();
			win.setFileAttributes((int) ntfsInode.getStdInfo().getFileAttrFlags());
			win.setAccessTimeNt(ntfsInode.getStdInfo().getAccessTimeNT());
			win.setModifyTimeNt(ntfsInode.getStdInfo().getModifyTimeNT());
			win.setCreateTimeNt(ntfsInode.getStdInfo().getCreationTimeNT());

			// A reparse buffer that cannot be read is left out rather than failing the object, so
			// the field stays unset.
			byte[] reparseBuffer = null;
			try {
				reparseBuffer = ntfsInode.getReparseBuffer();
			} catch (IOException ex) {
			} catch (FsException ex) {
			}
			if (reparseBuffer != null)
				win.setReparseBuffer(ByteString.copyFrom(reparseBuffer));

			win.setRestoreSacl(restoringSacls);
			win.setRestoreDacl(restoringDacls);

			// The descriptor is read only when SACLs or DACLs are requested and $Secure was
			// loaded; otherwise an empty descriptor is sent, and a missing $Secure is alerted
			// once.
			ByteString secDescBuf = ByteString.EMPTY;
			if (restoringSacls || restoringDacls) {
				if (ntfsInode.isSecureLoaded()) {
					secDescBuf = getNtfsInodeACL(filePath, ntfsInode);
				} else {
					if (!errorRestoringAcls) {
						// Don't attempt to restore ACLs
						assureAlertError(
							"Errors.Main.errors-encountered-during-file-restore",
							ERROR_SECURE_FILE_WASNT_LOADED);
						errorRestoringAcls = true;
					}
				}
			}
			win.setSecurityDescriptor(secDescBuf);
			infoBuilder.setWindowsDetails(win);
		}
		return infoBuilder;
	}

	/**
	 * Sends a directory entry. With sendChildren true it first passes every entry except . and ..
	 * to sendObject, so all contents go out before the directory's own FileInfo. Child failures
	 * are recorded inside sendObject and do not stop the loop; the agent's status for the
	 * directory itself must be FI_SUCCESS.
	 */
	private void sendDir(List<String> sourcePathComponents, List<String> targetPathComponents, Inode inode, Directory dir, boolean sendChildren)
			throws AgentWorkerException, InterruptedException {
		if (sendChildren) {
			for (String key : dir.getInodePtrMap().keySet()) {
				if (!key.equals(".") && !key.equals(".."))
					{
					// Checked once per child, so the check also runs between entries of a large
					// directory.
					checkInterrupt();
					// Fresh lists keep the parent's component lists unchanged across siblings.
					List<String> childSourcePathComponents = new ArrayList<String>();
					childSourcePathComponents.addAll(sourcePathComponents);
					childSourcePathComponents.add(key);
					List<String> childTargetPathComponents = new ArrayList<String>();
					childTargetPathComponents.addAll(targetPathComponents);
					childTargetPathComponents.add(key);
					sendObject(childSourcePathComponents, childTargetPathComponents);
					}
			}
		}

		// Create the file info
		FileInfo.Builder infoBuilder = getBasicFileInfoBuilder(targetPathComponents, inode);
		MasterMessage.Builder msg = MasterMessage.newBuilder();
		msg.setFileInfo(infoBuilder);
		try {
			getChannel().write(msg.build());
			MasterMessage response = getChannel().read();
			if (!response.hasFileRestoreStatus())
				throw new IOException("Protocol Error.  Expected file restore status.");
			FileRestoreStatus status = response.getFileRestoreStatus();
			// A non-success status becomes an AgentWorkerException carrying the agent's error
			// text, which sendObject records as this object's failure.
			if (status.getStatus() != FileRestoreStatusEnum.FI_SUCCESS)
				throw new AgentWorkerException(AGENT_ERROR_RESTORING_FILE, status.getErrorMsg());
		} catch (IOException ex) {
			throw new AgentWorkerException(ex, ERROR_SENDING_DIRECTORY);
		}
	}

	/**
	 * Sends the FileInfo and waits for the agent to accept it, then streams the content as
	 * FileData messages tagged with nextFileID, with no reply read per chunk. A 150000-byte file
	 * goes out as 65536, 65536 and 18928 bytes with the third marked end; an empty file sends one
	 * empty message marked end.
	 */
	private void sendFile(List<String> pathComponents, Inode inode, File file,
			String joinedPath) throws IOException, AgentWorkerException, InterruptedException {

		try {
			// Create the file info
			FileInfo.Builder infoBuilder = getBasicFileInfoBuilder(pathComponents, inode);
			MasterMessage.Builder msg = MasterMessage.newBuilder();
			msg.setFileInfo(infoBuilder);
			getChannel().write(msg.build());
			MasterMessage response = getChannel().read();
			if (!response.hasFileRestoreStatus())
				throw new IOException("Protocol Error.  Expected file restore status.");
			FileRestoreStatus status = response.getFileRestoreStatus();
			if (status.getStatus() != FileRestoreStatusEnum.FI_SUCCESS)
				throw new AgentWorkerException(AGENT_ERROR_RESTORING_FILE, status.getErrorMsg());
		} catch (IOException ex) {
			throw new AgentWorkerException(ex, ERROR_SENDING_FILE_DATA);
		}

		BlockPointerInputStream bpis = file.getData();
		byte[] buf = new byte[CHUNK_SIZE];

		long remainingSize = inode.getSize();
		long totalSent = 0;
		boolean endFile = false;
		while (!endFile) {
			checkInterrupt();
			// Progress text shows bytes sent so far against the inode size, refreshed before each
			// chunk.
			setVerboseRunningStatus(VERBOSE_FILE_TRANSFER_RUNNING_STATUS, joinedPath, 
					NonLocalizedByteSizeFormatter.getFriendlyString(totalSent), 
					NonLocalizedByteSizeFormatter.getFriendlyString(inode.getSize()));
			// Never asks for more than the inode size says is left, so the last chunk is short.
			int bytesLeftToRead = (int) Math.min(remainingSize, CHUNK_SIZE);
			int currentOffset = 0;
			// Fills the chunk across several reads when the stream returns partial counts.
			while (bytesLeftToRead > 0) {
				int bytesRead = bpis.read(buf, currentOffset, buf.length - currentOffset);
				// The stream ended before the inode size was reached, so the bytes gathered so far
				// go out as the final chunk.
				if (bytesRead < 0) {
					endFile = true;
					break;
				}
				bytesLeftToRead -= bytesRead;
				currentOffset += bytesRead;
			}
			// remainingSize reaching zero is the normal end condition.
			remainingSize -= currentOffset;
			if (remainingSize <= 0)
				endFile = true;
			FileData.Builder fileData = FileData.newBuilder();
			fileData.setFileId(nextFileID);
			fileData.setData(ByteString.copyFrom(buf, 0, currentOffset));
			fileData.setIsEnd(endFile);
			try {
				MasterMessage.Builder msg = MasterMessage.newBuilder();
				msg.setFileData(fileData);
				MasterMessage msgBuilt = msg.build();
				// Byte stats count the serialized message size including protocol overhead, while
				// the per-file counter counts only payload bytes.
				int dataPacketSize = msgBuilt.getSerializedSize();
				getChannel().write(msgBuilt);
				fileRestoreStats.processedBytes(dataPacketSize);
				fileRestoreStats.processedBytesOnCurrentFile(currentOffset);
				totalSent += currentOffset;
			} catch (IOException ex) {
				throw new AgentWorkerException(ex, ERROR_SENDING_FILE_DATA);
			}
		}
	}

	/**
	 * Same header exchange as sendFile, plus the link target; no data follows.
	 */
	private void sendSymLink(List<String> pathComponents, Inode inode,
			SymLink symlink) throws AgentWorkerException, InterruptedException {
		try {
			// Create the file info
			FileInfo.Builder infoBuilder = getBasicFileInfoBuilder(pathComponents, inode);
			infoBuilder.setSymlinkPath(symlink.getLink());
			MasterMessage.Builder msg = MasterMessage.newBuilder();
			msg.setFileInfo(infoBuilder);
			getChannel().write(msg.build());
			MasterMessage response = getChannel().read();
			if (!response.hasFileRestoreStatus())
				throw new IOException("Protocol Error.  Expected file restore status.");
			FileRestoreStatus status = response.getFileRestoreStatus();
			if (status.getStatus() != FileRestoreStatusEnum.FI_SUCCESS)
				throw new AgentWorkerException(AGENT_ERROR_RESTORING_FILE, status.getErrorMsg());
		} catch (IOException ex) {
			throw new AgentWorkerException(ex, ERROR_SENDING_FILE_DATA);
		}
	}

	/**
	 * Sends a character or block device with its major and minor numbers; no data follows.
	 */
	private void sendDevice(List<String> pathComponents, Inode inode, Device dev) throws AgentWorkerException, InterruptedException {
		try {
			// Create the file info
			FileInfo.Builder infoBuilder = getBasicFileInfoBuilder(pathComponents, inode);
			infoBuilder.setDevMajor(dev.getMajor());
			infoBuilder.setDevMinor(dev.getMinor());
			MasterMessage.Builder msg = MasterMessage.newBuilder();
			msg.setFileInfo(infoBuilder);
			getChannel().write(msg.build());
			MasterMessage response = getChannel().read();
			if (!response.hasFileRestoreStatus())
				throw new IOException("Protocol Error.  Expected file restore status.");
			FileRestoreStatus status = response.getFileRestoreStatus();
			if (status.getStatus() != FileRestoreStatusEnum.FI_SUCCESS)
				throw new AgentWorkerException(AGENT_ERROR_RESTORING_FILE, status.getErrorMsg());
		} catch (IOException ex) {
			throw new AgentWorkerException(ex, ERROR_SENDING_FILE_DATA);
		}
	}

	/**
	 * Used for FIFOs and sockets, which need only the common metadata; a non-success status throws
	 * the generic key without the agent's message.
	 */
	private void sendFileInfo(FileInfo.Builder infoBuilder) throws AgentWorkerException, InterruptedException {
		try {
			MasterMessage.Builder msg = MasterMessage.newBuilder();
			msg.setFileInfo(infoBuilder);
			getChannel().write(msg.build());
			MasterMessage response = getChannel().read();
			if (!response.hasFileRestoreStatus())
				throw new IOException("Protocol Error.  Expected file restore status.");
			FileRestoreStatus status = response.getFileRestoreStatus();
			if (status.getStatus() != FileRestoreStatusEnum.FI_SUCCESS)
				throw new AgentWorkerException(ERROR_SENDING_FILE_DATA);
		} catch (IOException ex) {
			throw new AgentWorkerException(ex, ERROR_SENDING_FILE_DATA);
		}
	}

	// This method is called with a list of components that are relative from
	// the base directory
	private void sendObject(List<String> sourcePathComponents, List<String> targetPathComponents) throws AgentWorkerException, InterruptedException {
		// The absolute source is the source base plus the relative components: base [home] and [u,
		// a.txt] give /home/u/a.txt on Linux. The agent is sent the relative target components
		// instead.
		List<String> absSourcePathComponents = new ArrayList<String>(sourceBaseComponents);
		absSourcePathComponents.addAll(sourcePathComponents);
		
		String joinedSourcePath = convertToOsPath(absSourcePathComponents, connectedToWindows, false);
		// The target path is recorded only for alternate-location restores; otherwise the entry
		// keeps null.
		String joinedTargetPath = null;
		if( fileRestoreSpec.getUseAlternateLocation() ) {
			List<String> absTargetPathComponents = new ArrayList<String>(targetBaseComponents);
			absTargetPathComponents.addAll(targetPathComponents);
			
			joinedTargetPath = convertToOsPath(absTargetPathComponents, connectedToWindows, false);
		}
		
		try {
			// Failure to open the inode is handled by the outer catch and recorded without an
			// inode, so the type is null and the size 0.
			Inode inode = recoveryPoint.openFSInode(absSourcePathComponents);
			setVerboseRunningStatus(SENDING_INFO_FOR_OBJECT, joinedSourcePath);
			try {
				// Same type bits as modeToFileType; each case opens the FS object and casts it to
				// the matching class.
				switch (inode.getMode() & 0xf000) {
				case 40960:
					sendSymLink(targetPathComponents, inode, (SymLink) recoveryPoint.openFSObject(absSourcePathComponents));
					break;
				case 32768:
					sendFile(targetPathComponents, inode, (File) recoveryPoint.openFSObject(absSourcePathComponents), joinedSourcePath);
					break;
				case 16384:
					sendDir(sourcePathComponents, targetPathComponents, inode, (Directory) recoveryPoint.openFSObject(absSourcePathComponents), true);
					break;
				case 8192:
				case 24576:
					sendDevice(targetPathComponents, inode, (Device) recoveryPoint.openFSObject(absSourcePathComponents));
					break;
				case 4096:
				case 49152:
					sendFileInfo(getBasicFileInfoBuilder(targetPathComponents, inode));
					break;
				}
				// Type bits outside these cases send nothing but still reach this counter and the
				// success record below.
				this.totalFilesRestored += 1;
			} catch (MetaDataException ex) {
				logWarnException(ex, LOG_FILE_RESTORE_ERROR, joinedSourcePath, ex.getLocalizedMessage());
				addRestoredFile(joinedSourcePath, joinedTargetPath, inode, false, ex.getMsgKey(), ex.getVarArgs());
				return;
			} catch (IOException ex) {
				logWarnException(ex, LOG_FILE_RESTORE_ERROR, joinedSourcePath, ex.getLocalizedMessage());
				addRestoredFile(joinedSourcePath, joinedTargetPath, inode, false, IO_ERROR_WHILE_SENDING_DATA, ex.getMessage());
				return;
			} catch (AgentWorkerException ex) {
				logWarnException(ex, LOG_FILE_RESTORE_ERROR, joinedSourcePath, ex.getLocalizedMessage());
				addRestoredFile(joinedSourcePath, joinedTargetPath, inode, false, ex.getMsgKey(), ex.getVarArgs());
				return;
			}
			// Advanced only on success, so each sent object gets a distinct id.
			++nextFileID;
			addRestoredFile(joinedSourcePath, joinedTargetPath, inode);
		} catch (MetaDataException e) {
			logWarn(e.getMsgKey(), e.getVarArgs());
			addRestoredFile(joinedSourcePath, null, false, e.getMsgKey(), e.getVarArgs());
			return;
		}
	}

	/**
	 * Walks a condensed selection tree. A node with a value names a directory under
	 * parentPathComponents; it is sent in full when getChildCount is zero, otherwise only its own
	 * entry is sent, before its child trees and then its nodes. The root has no value, so nothing
	 * is sent for it.
	 */
	public void sendFileTree(Tree<String> tree, List<String> pathComponents) throws AgentWorkerException, MetaDataException, InterruptedException {
		List<String> parentPathComponents = new ArrayList<String>(
				pathComponents);
		if (tree.getValue() != null) {
			parentPathComponents.add(tree.getValue());
			List<String> absParentPathComponents = new ArrayList<String>(sourceBaseComponents);
			absParentPathComponents.addAll(parentPathComponents);
			
			// This directory goes straight to sendDir, not through sendObject, so it is neither
			// counted nor added to restoredFiles.
			sendDir(parentPathComponents, parentPathComponents, recoveryPoint.openFSInode(absParentPathComponents), (Directory) recoveryPoint.openFSObject(absParentPathComponents), tree.getChildCount() == 0);
		}
		for (Tree<String> subtree : tree.getChildTrees()) {
			// A subtree whose directory cannot be read is recorded as failed under its absolute
			// path while its siblings still run; other exceptions propagate.
			try {
				sendFileTree(subtree, parentPathComponents);
			} catch (MetaDataException ex) {
				ex.printStackTrace();
				logWarn(ex.getMessage());
				List<String> absSubtreeComponents = new ArrayList<String>(sourceBaseComponents);
				absSubtreeComponents.addAll(parentPathComponents);
				absSubtreeComponents.add(subtree.getValue());
				addRestoredFile(convertToOsPath(absSubtreeComponents, connectedToWindows, false), null, false, ex.getMsgKey(), ex.getVarArgs());
			}
		}
		// Nodes are single objects; source and target use the same list, so each restores to the
		// matching relative place.
		for (TreeNode<String> node : tree.getNodes()) {
			List<String> relativePathComponents = new ArrayList<String>(parentPathComponents);
			relativePathComponents.add(node.getValue());
			
			sendObject(relativePathComponents, relativePathComponents);
		}
	}

	/**
	 * Restores a flat list of names, each relative to pathComponents (empty when called from run,
	 * so directly under the source base), logging start and completion.
	 */
	public void sendFileList(List<String> files, List<String> pathComponents) throws AgentWorkerException, InterruptedException {
		checkInterrupt();
		info(RESTORING_SELECTED_ITEMS);
		for (String file : files) {
			checkInterrupt();
			List<String> relativePathComponents = new ArrayList<String>(pathComponents);
			relativePathComponents.add(file);
			sendObject(relativePathComponents, relativePathComponents);
		}
		info(RESTORE_COMPLETE);
	}

	/**
	 * Tells the agent the session is over; no reply is read.
	 */
	private void sendRequestFinished() throws AgentWorkerException, InterruptedException {
		try {
			CommandResponse.Builder response = CommandResponse.newBuilder();
			response.setResponse(eResponse.REQUEST_FINISHED);
			MasterMessage.Builder masterMsg = MasterMessage.newBuilder();
			masterMsg.setCommandResponse(response);
			getChannel().write(masterMsg.build());
		} catch (IOException e) {
			throw new AgentWorkerException(e, ERROR_FINISHING_FILE_RESTORE);
		}
	}

	//takes source path and explodes it into a list
	void analyzeRequest() {
		// Without an alternate location the target base is the source base, with a leading slash
		// added on Linux when missing, so home/x becomes /home/x; on Windows it is used as is.
		sourceBase = fileRestoreSpec.getBasePath();
		if (fileRestoreSpec.getUseAlternateLocation() == true) {
			targetBase = fileRestoreSpec.getAlternateLocation();
		} else {
			targetBase = fileRestoreSpec.getBasePath();
			if(!connectedToWindows && !targetBase.startsWith("/"))
				targetBase = "/" + targetBase;
		}
		
		sourceBaseComponents = RecoveryPoint.tokenizePath(sourceBase);
		targetBaseComponents = RecoveryPoint.tokenizePath(targetBase);
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// The order matters: the base paths must exist before sendRequest uses targetBase, the ACL
		// flags before the first FileInfo is built, and the flush thread before any outcome is
		// queued.
		_channel.openIfClosed();
		analyzeRequest();

		setRunningStatus(SENDING_RESTORE_REQUEST);
		sendRequest();
		setRunningStatus(RESTORING_FILES);
		fileRestoreStats.startedTransfer();
		fileRestoreStats.startTiming();
		restoringSacls = fileRestoreSpec.isRestoringNTFSSACLs();
		restoringDacls = fileRestoreSpec.isRestoringNTFSDACLs();
		// Informs only when the target is Windows and both ACL kinds are off.
		if ( connectedToWindows 
				&& ( !restoringDacls && !restoringSacls) ) 
			info(NOT_RESTORING_NTFS_ACLS);
		
		// Started before any send so outcomes reach the database during long restores.
		FlushFilesThread flushFilesThread = new FlushFilesThread();
		flushFilesThread.start();
		try {
			// The selection shapes are tried in this order and only the first non-null one is
			// used; if none is set, nothing is sent but the session still finishes.
			if (fileRestoreSpec.getCondensedFilePaths() != null) {
				Tree<String> tree = fileRestoreSpec.getCondensedFilePaths();
				try {
					sendFileTree(tree, new ArrayList<String>());
				} catch (MetaDataException ex) {
					throw new AgentWorkerException(ex,
							FAILED_TO_READ_FILE_SYSTEM);
				}
			} else if (fileRestoreSpec.getChildTokens() != null) {
				sendFileList(fileRestoreSpec.getChildTokens(),
						new ArrayList<String>());
			} else if (fileRestoreSpec.getSourceToDestPaths() != null) {
				// Keys are relative source components and values are relative target components
				// under the target base.
				Map<List<String>, List<String>> paths = fileRestoreSpec.getSourceToDestPaths();
				for (List<String> path : paths.keySet()) {
					sendObject(path, paths.get(path));
				}
			}
		} finally {
			// Stops the flush thread even when a send throws; endFlushFiles does not wait for the
			// thread to exit.
			flushFilesThread.endFlushFiles();
		}

		// Reached only when every selection step returned normally.
		sendRequestFinished();
		setRunningStatus(RESTORE_COMPLETE);
	}

	/**
	 * Holds its own monitor for the whole wait-and-flush cycle, so endFlushFiles blocks while a
	 * flush is in progress.
	 */
	private class FlushFilesThread extends Thread {
		public static final int SLEEP_PERIOD = 2000;
		protected transient boolean stopFlushFiles = false;

		/**
		 * A second call returns at once. The notify wakes a thread sleeping in wait, so it can
		 * exit without the full two-second sleep.
		 */
		public synchronized void endFlushFiles() {
			if (stopFlushFiles)
				return;
			stopFlushFiles = true;
			notify();
		}

		@Override
		public void run() {
			while (true) {
				synchronized (this) {
					if (stopFlushFiles)
						return;
					try {
						// Returns after SLEEP_PERIOD ms or when endFlushFiles notifies; either way
						// one flush runs before the stop flag is checked again.
						wait(SLEEP_PERIOD);
					} catch (InterruptedException ex) {
					}
					try {
						flushFilesToOM();
					} catch (Exception ex) {
						logger.error(ex, ERROR_RECORDING_RESTORED_FILE);
					}
				}
			}
		}

		/**
		 * Takes the pending entries under the list lock, then builds and persists RestoredFile
		 * objects outside it, so addRestoredFile is not blocked by the database write. A
		 * PersistenceException is logged and that batch is not requeued.
		 */
		protected void flushFilesToOM() {
			List<RestoredFile> dbFiles = new ArrayList<RestoredFile>();
			List<ReportedRestoredFile> regfiles = null;
			synchronized (restoredFiles) {
				if (restoredFiles.isEmpty())
					return;
				regfiles = new ArrayList<ReportedRestoredFile>(restoredFiles);
				restoredFiles.clear();
			}
			for (ReportedRestoredFile rf : regfiles) {
				dbFiles.add(rf.getRestoredFile());
			}
			try {
				EntityManagerFacade.persistAllPOJO(dbFiles);
			} catch (PersistenceException ex) {
				logger.error(ERROR_RECORDING_RESTORED_FILE, ex);
			}
		}
	}

	/**
	 * The shorter overloads default to success, with no error key and no alternate location.
	 */
	protected void addRestoredFile(String path, Inode inode) {
		addRestoredFile(path, inode, true);
	}
	
	protected void addRestoredFile(String path, String alternateLocation, Inode inode) {
		addRestoredFile(path, alternateLocation, inode, true, null, (Serializable[]) null);
	}

	protected void addRestoredFile(String path, Inode inode, Boolean wasSuccessful) {
		addRestoredFile(path, inode, wasSuccessful, null);
	}

	/**
	 * Records one outcome. The type is the masked mode bits (e.g. 32768 for a regular file), or
	 * null without an inode, and the stats get the inode size or 0. The first failure raises an
	 * alert and saves the task context once.
	 */
	protected void addRestoredFile(String path, Inode inode, Boolean wasSuccessful, String errorMsgKey, Serializable... errorMsgParams) {
		Integer inodeType = (inode == null ? null
				: (inode.getMode() & 0xf000));
		fileRestoreStats.objectProcessed(wasSuccessful, (inode == null ? 0
				: inode.getSize()));
		if (!wasSuccessful && !haveFailedFiles) {
			assureAlertError(
				"Alerts.Main.one-or-more-files-failed-restore",
				"Errors.Main.errors-encountered-during-file-restore");
			haveFailedFiles = true;
			this.saveTaskExecutionContext();
		}

		synchronized (restoredFiles) {
			restoredFiles.add(new ReportedRestoredFile(ctx, path, inodeType,
					wasSuccessful, errorMsgKey, errorMsgParams));
		}
	}

	/**
	 * Same as the overload above, plus the alternate target path stored on the entry.
	 */
	protected void addRestoredFile(String path, String alternateLocation, Inode inode, Boolean wasSuccessful, String errorMsgKey, Serializable... errorMsgParams) {
		Integer inodeType = (inode == null ? null
				: (inode.getMode() & 0xf000));
		fileRestoreStats.objectProcessed(wasSuccessful, (inode == null ? 0
				: inode.getSize()));
		if (!wasSuccessful && !haveFailedFiles) {
			assureAlertError(
				"Alerts.Main.one-or-more-files-failed-restore",
				"Errors.Main.errors-encountered-during-file-restore");
			haveFailedFiles = true;
			this.saveTaskExecutionContext();
		}

		synchronized (restoredFiles) {
			restoredFiles.add(new ReportedRestoredFile(ctx, path, alternateLocation, inodeType, wasSuccessful, errorMsgKey, errorMsgParams));
		}
	}
	
	/**
	 * Snapshot of the entries still queued; entries already drained by FlushFilesThread are not
	 * included.
	 */
	public List<RestoredFile> getRestoredFiles() {
		List<RestoredFile> restoredFileList = new ArrayList<RestoredFile>();
		synchronized (restoredFiles) {
			for (ReportedRestoredFile rrf : restoredFiles) {
				restoredFileList.add(rrf.getRestoredFile());
			}
		}
		return restoredFileList;
	}

	/**
	 * In-memory outcome kept until flushed, converted to the persistent RestoredFile only at flush
	 * or snapshot time.
	 */
	public class ReportedRestoredFile {
		protected TaskExecutionContext taskExecutionContext;
		protected String name;
		protected Integer inodeType;
		protected Boolean successful;
		protected String errorMsgKey;
		/**
		 * Never null; a null varargs array leaves it empty.
		 */
		protected ArrayList<Serializable> errorMsgParams = new ArrayList<Serializable>();
		protected String alternateLocation;

		public ReportedRestoredFile() {
		}

		public ReportedRestoredFile(TaskExecutionContext taskExecutionContext,
				String name, Integer inodeType) {
			this.taskExecutionContext = taskExecutionContext;
			this.name = name;
			this.inodeType = inodeType;
		}

		public ReportedRestoredFile(TaskExecutionContext taskExecutionContext,
				String name, Integer inodeType, Boolean wasSuccessful) {
			this(taskExecutionContext, name, inodeType);
			this.successful = wasSuccessful;
		}

		public ReportedRestoredFile(TaskExecutionContext taskExecutionContext,
				String name, Integer inodeType, Boolean wasSuccessful,
				String errorMsgKey, Serializable... errorMsgParams) {
			this(taskExecutionContext, name, inodeType, wasSuccessful);
			this.errorMsgKey = errorMsgKey;
			if(errorMsgParams != null) {
				for(Serializable param : errorMsgParams) {
					this.errorMsgParams.add(param);
				}
			}
		}
		
		public ReportedRestoredFile(TaskExecutionContext taskExecutionContext,
				String name, String alternateLocation, Integer inodeType, Boolean wasSuccessful,
				String errorMsgKey, Serializable... errorMsgParams) {
			this(taskExecutionContext, name, inodeType, wasSuccessful, errorMsgKey, errorMsgParams);
			this.alternateLocation = alternateLocation;
		}

		/**
		 * Builds a new RestoredFile on each call, carrying the error key, its parameters and the
		 * alternate location.
		 */
		public RestoredFile getRestoredFile() {
			RestoredFile rf = new RestoredFile(taskExecutionContext, name,
					inodeType, successful);
			rf.setErrorMsgParams(errorMsgParams);
			rf.setAlternateLocation(alternateLocation);
			rf.setErrorMsgKey(errorMsgKey);
			return rf;
		}
	}
}
