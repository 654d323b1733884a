/*
 * Runs the post-restore steps of a bare-metal restore on an agent. It sends one request per chosen
 * action over the agent channel and waits for REQUEST_FINISHED before moving on. The overridden
 * run fixes the order as filesystem check, swap rebuild, filesystem resize, then reboot, whatever
 * order the action set iterates in. It replaces the base class read loop, so fire, acceptMessage
 * and getWorkerState take no part in it. An error response or socket failure throws
 * AgentWorkerException and skips the remaining steps; success is recorded only after the last
 * requested step has finished.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

public class BareMetalPostRestoreWorker extends BasicAgentWorker {
	@I18NMessage("IO Error encountered on socket while attempting to send a Post-BMR request")
	public static final String IO_ERROR_ON_SOCKET_WHILE_SENDING_POST_BMR_REQUEST = "Messages.main.io-error-while-sending-post-bmr-request";
	@I18NMessage("IO Error encountered on socket while waiting to finish a Post-BMR request")
	public static final String IO_ERROR_ENCOUNTERED_WHILE_WAITING_FOR_RESPONSE = "Messages.main.io-error-during-post-bmr-response";
	

	public static enum PostRestoreAction {REBOOT,FSCK,REBUILD_SWAP,RESIZE_FS}
	/**
	 * Becomes true only at the end of run, after every requested action got REQUEST_FINISHED; if
	 * any step throws it stays false.
	 */
	boolean successful = false;
	/**
	 * Read only when FSCK is requested, so it must be non-null in that case.
	 */
	Set<Device> devices;
	/**
	 * Set only by the four-argument constructor; run checks it once for each of the four actions.
	 */
	Set<PostRestoreAction> actions;
	
	public BareMetalPostRestoreWorker(AgentChannel _channel) {
		super(_channel);
	}
	
	public BareMetalPostRestoreWorker(TaskExecutionContext ctx,AgentChannel _channel,Set<PostRestoreAction> actions,Set<Device> devices) {
		super(ctx,_channel);
		this.actions = actions;
		this.devices = devices;
	}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		return null;
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg)
			throws AgentWorkerException, InterruptedException {
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {

	}


	public boolean getSuccessful() {
		return successful;
	}
	
	/**
	 * Maps each of the four local actions one to one onto the protocol enum, so any
	 * PostRestoreAction constant yields a non-null result.
	 */
	private RestoreProto.BmrPostRestoreRequest.Action convertAction(PostRestoreAction action) {
		RestoreProto.BmrPostRestoreRequest.Action result = null;
		
		switch(action) {
		case REBOOT:
			result = RestoreProto.BmrPostRestoreRequest.Action.ACTION_REBOOT;
			break;
		case FSCK:
			result = RestoreProto.BmrPostRestoreRequest.Action.ACTION_FSCK;
			break;
		case REBUILD_SWAP:
			result = RestoreProto.BmrPostRestoreRequest.Action.ACTION_REBUILD_SWAP;
			break;
		case RESIZE_FS:
			result = RestoreProto.BmrPostRestoreRequest.Action.ACTION_RESIZE_FS;
			break;
		}
		
		return result;
	}
	
	/**
	 * Wraps the request in a MasterMessage envelope, the only type the channel writes. Socket
	 * failures become AgentWorkerException under the send-error key, and InterruptedException
	 * passes through.
	 */
	private void sendRequest(RestoreProto.BmrPostRestoreRequest req) throws AgentWorkerException, InterruptedException {
		try {
			MasterProto.MasterMessage.Builder masterMsg = MasterProto.MasterMessage.newBuilder();
			masterMsg.setBmrPostRestoreRequest(req);
			getChannel().write(masterMsg.build());
		} catch (IOException e) {
			throw new AgentWorkerException(e,IO_ERROR_ON_SOCKET_WHILE_SENDING_POST_BMR_REQUEST);
		}
	}
	
	/**
	 * Blocks on the next message from the channel and accepts only a command response of
	 * REQUEST_FINISHED. A message without a command response, or with a listed code such as
	 * REFUSED_BUSY, ends in an AgentWorkerException.
	 */
	private void getFinishedResponse() throws AgentWorkerException, InterruptedException {
		try {
			MasterProto.MasterMessage msg = getChannel().read();
			exceptionIfNotExpectedCommandResponse(msg, CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
		} catch (IOException e) {
			throw new AgentWorkerException(e, IO_ERROR_ENCOUNTERED_WHILE_WAITING_FOR_RESPONSE);
		}
	}
	
	private void sendRebuildSwapRequest() throws AgentWorkerException, InterruptedException {
		RestoreProto.BmrPostRestoreRequest.Builder request = RestoreProto.BmrPostRestoreRequest.newBuilder();
		request.setAction(convertAction(PostRestoreAction.REBUILD_SWAP));
		sendRequest(request.build());
		getFinishedResponse();
	}
	
	private void sendResizeFSRequest() throws AgentWorkerException, InterruptedException {
		RestoreProto.BmrPostRestoreRequest.Builder request = RestoreProto.BmrPostRestoreRequest.newBuilder();
		request.setAction(convertAction(PostRestoreAction.RESIZE_FS));
		sendRequest(request.build());
		getFinishedResponse();
	}
	
	private void sendFsckRequest() throws AgentWorkerException, InterruptedException {
		RestoreProto.BmrPostRestoreRequest.Builder request = RestoreProto.BmrPostRestoreRequest.newBuilder();
		request.setAction(convertAction(PostRestoreAction.FSCK));
		
		/* Add the device list */
		for(Device device: devices) {
			// Each device goes into the request in its protocol form; an empty set sends the check
			// request with no devices.
			request.addDevices(DiskSafeFacade.convertDevice(device));
		}
		
		sendRequest(request.build());
		getFinishedResponse();
	}
	
	private void sendRebootRequest() throws AgentWorkerException, InterruptedException {
		RestoreProto.BmrPostRestoreRequest.Builder request = RestoreProto.BmrPostRestoreRequest.newBuilder();
		request.setAction(convertAction(PostRestoreAction.REBOOT));
		sendRequest(request.build());
		getFinishedResponse();
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// The checks are independent, so any subset of actions can run. Reboot comes last, after
		// the agent has reported every other requested step finished.
		if(actions.contains(PostRestoreAction.FSCK))
			sendFsckRequest();
		if(actions.contains(PostRestoreAction.REBUILD_SWAP))
			sendRebuildSwapRequest();
		if(actions.contains(PostRestoreAction.RESIZE_FS))
			sendResizeFSRequest();
		if(actions.contains(PostRestoreAction.REBOOT))
			sendRebootRequest();
		successful = true;
	}

}
