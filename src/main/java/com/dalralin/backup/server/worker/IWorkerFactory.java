/*
 * Creates an IAgentWorker bound to the given AgentChannel.
 */
package com.dalralin.backup.server.worker;

public abstract interface IWorkerFactory {
	public abstract IAgentWorker manufacture(AgentChannel channel);
}
