/*
 * Fetches a directory listing from an agent synchronously. run writes a FileListRequest for
 * absolutePath, then reads FileList messages. Each batch of FileInfo entries is appended to
 * fileList until a batch is marked as the end, and then state becomes COMPLETE. acceptMessage and
 * fire do nothing, so results come only through run. getWorkerState translates the state enum for
 * callers.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class AgentGetFileListWorker extends BasicAgentWorker {

	@I18NMessage("Unable to get file list from agent")
	public static final String UNABLE_TO_GET_FILE_LIST_FROM_AGENT = "Errors.Main.unable-to-get-file-list-from-agent";

	public enum GetFileListTaskState {
		INACTIVE,
		WAITING,
		COMPLETE,
		ERROR,
	}

	public AgentGetFileListWorker(AgentChannel channel, String absolutePath) {
		this(null, channel, absolutePath);
	}

	public AgentGetFileListWorker(TaskExecutionContext context, AgentChannel channel, String absolutePath) {
		super(context, channel);
		this.absolutePath = absolutePath;
		// Starts empty so that batches can be appended, and getFileList returns an empty list
		// before run.
		this.fileList = new ArrayList<RestoreProto.FileInfo>();
	}

	protected GetFileListTaskState state = GetFileListTaskState.INACTIVE;
	protected List<RestoreProto.FileInfo> fileList;
	protected String absolutePath;

	public GetFileListTaskState getFileInfoTaskState() {
		return state;
	}
	public List<RestoreProto.FileInfo> getFileList() {
		return fileList;
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException {
		// Do nothing
	}

	private void sendListRequest() throws AgentWorkerException, InterruptedException {
		RestoreProto.FileListRequest.Builder builder = RestoreProto.FileListRequest.newBuilder();
		builder.setParentDirectory(absolutePath);
		RestoreProto.FileListRequest rd = builder.build();

		MasterProto.MasterMessage.Builder mmBuilder = MasterProto.MasterMessage.newBuilder();
		mmBuilder.setFileListRequest(rd);
		MasterProto.MasterMessage mm = mmBuilder.build();
		try {
			getChannel().write(mm);
		} catch (IOException e) {
			// Records ERROR for a failed write before wrapping the IOException.
			state = GetFileListTaskState.ERROR;
			throw new AgentWorkerException(e, UNABLE_TO_GET_FILE_LIST_FROM_AGENT);
		}	
	}

	private void receiveFileList() throws AgentWorkerException, InterruptedException {
		MasterProto.MasterMessage msg = null;
		RestoreProto.FileInfoCollection fileInfoList = null;

		try {
			// Each pass clears the flag and sets it again only when the batch is not final. For
			// example, a batch of 3 files with isEnd false followed by 2 with isEnd true takes two
			// reads and leaves 5 entries.
			boolean listNotComplete = true;
			while (listNotComplete) {
				listNotComplete = false;

				msg = _channel.read();
				if (msg.hasFileList()) {
					fileInfoList = msg.getFileList();
					List<RestoreProto.FileInfo> receivedFiles = msg.getFileList().getFilesList();
					// Guards the append so that a null file list adds nothing instead of throwing.
					if (receivedFiles != null)
						fileList.addAll(receivedFiles);
					if (!fileInfoList.getIsEnd()) {
						listNotComplete = true;
					}
				} else {
					// Any message other than a file list goes to unrecognizedMessageException,
					// even partway through a listing.
					unrecognizedMessageException();
				}
			}

		} catch(IOException e) {
			throw new AgentWorkerException(e, UNABLE_TO_GET_FILE_LIST_FROM_AGENT);
		}
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		// Do nothing
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// The request must be written before reading starts. COMPLETE is set only if both steps
		// return without an exception.
		sendListRequest();
		receiveFileList();

		state = GetFileListTaskState.COMPLETE;
	}

	@Override
	public WorkerState getWorkerState() {

		switch (state) {
		case INACTIVE:
			return WorkerState.INACTIVE;

		case WAITING:
			return WorkerState.PROCESSING;

		case COMPLETE:
			return WorkerState.SUCCESS;

		case ERROR:
			return WorkerState.ERROR;

		default:
			return WorkerState.PROCESSING;
		}
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}



}
