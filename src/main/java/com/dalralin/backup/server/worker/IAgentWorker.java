/*
 * Contract for workers that take protocol MasterMessage input, may demand authentication, and
 * report their progress as one of four WorkerState values.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;

public abstract interface IAgentWorker {
	public abstract void fire() throws AgentWorkerException,
			InterruptedException;

	public abstract boolean requiresAuthentication();

	public abstract void acceptMessage(MasterProto.MasterMessage msg)
			throws AgentWorkerException, InterruptedException;

	public abstract WorkerState getWorkerState();

	public static enum WorkerState {
		INACTIVE, PROCESSING, SUCCESS, ERROR;
	}
}
