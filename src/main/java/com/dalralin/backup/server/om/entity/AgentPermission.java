package com.dalralin.backup.server.om.entity;

import java.util.Set;

/**
 * Represents an entity that can be assigned permissions to an agent.
 */
public interface AgentPermission {

	/**
	 * Each implementation pairs one agent with the set of permissions granted on it.
	 */
	public Agent getAgent();
	public void setAgent(Agent agent);

	public Set<GrantedAgentPermission> getPermissions();
	public void setPermissions(Set<GrantedAgentPermission> permissions);

}
