/*
 * Requests an agent's device list asynchronously. fire writes a RequestDevices message and moves
 * the state to WaitingForDevices. acceptMessage, given incoming messages, stores any DeviceList
 * and marks the state Complete. getWorkerState maps the internal state to WorkerState for callers
 * that poll, and this worker does not require authentication.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public class AgentGetDevicesWorker extends BasicAgentWorker {

	@I18NMessage("Unable to request devices: {0}")
	public final static String UNABLE_TO_REQUEST_DEVICES = "Errors.Main.unable-to-request-devices";
	
	public enum GetDevicesTaskState {
		Inactive,
		WaitingForDevices,
		Complete,
		Error,
	}

	private GetDevicesTaskState _state = GetDevicesTaskState.Inactive;
	/**
	 * Stays null until a DeviceList message has been accepted.
	 */
	private DeviceProto.DeviceList _devices = null;

	public GetDevicesTaskState getState() {
		return _state;
	}
	public DeviceProto.DeviceList getDevices() {
		return _devices;
	}
	public AgentGetDevicesWorker(AgentChannel channel) {
		this(null, channel);
	}

	public AgentGetDevicesWorker(TaskExecutionContext context, AgentChannel channel) {
		super(context, channel);
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message)throws AgentWorkerException {
		// Messages without a device list are ignored, and a later device list replaces an earlier
		// one.
		if(message.hasDeviceList()) {
			_devices = message.getDeviceList();
			_state = GetDevicesTaskState.Complete;
		}

	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		DeviceProto.RequestDevices.Builder rdBuilder = DeviceProto.RequestDevices.newBuilder();
		DeviceProto.RequestDevices rd = rdBuilder.build();

		MasterProto.MasterMessage.Builder mmBuilder = MasterProto.MasterMessage.newBuilder();
		mmBuilder.setDevicesRequest( rd );
		MasterProto.MasterMessage mm = mmBuilder.build();

		try {
			getChannel().write(mm);
		} catch(IOException e) {
			throw new AgentWorkerException(e, UNABLE_TO_REQUEST_DEVICES, e.getLocalizedMessage());
		}
		// Reached only after the write succeeds, so a failed write leaves the state Inactive and
		// the exception carries the localized cause.
		_state = GetDevicesTaskState.WaitingForDevices;		


	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}
	@Override
	public WorkerState getWorkerState() {
		// WaitingForDevices matches none of these checks and falls to the final else, which
		// reports PROCESSING.
		if(_state == GetDevicesTaskState.Inactive  )
			return WorkerState.INACTIVE;
		if(_state == GetDevicesTaskState.Complete )
			return WorkerState.SUCCESS;
		if( _state == GetDevicesTaskState.Error )
			return WorkerState.ERROR;
		else return WorkerState.PROCESSING;
	}      

}
