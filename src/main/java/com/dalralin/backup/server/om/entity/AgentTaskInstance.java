/*
 * A task instance entity that can point to one agent. The agent is loaded eagerly with the
 * instance and joined through the agentIDLeast and agentIDMost columns; both columns are nullable,
 * so an instance may have no agent.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class AgentTaskInstance extends TaskInstance {

	private static final long serialVersionUID = 1L;

	@ManyToOne(optional=true, fetch=FetchType.EAGER)
	@JoinColumns({
		@JoinColumn(name="agentIDLeast", referencedColumnName="agentIDLeast", nullable=true),
		@JoinColumn(name="agentIDMost", referencedColumnName="agentIDMost", nullable=true)
	})
	protected Agent agent;

	public AgentTaskInstance() {
		super();
	}

	public AgentTaskInstance(UUID key) {
		super(key);
	}

	public Agent getAgent() {
		return agent;
	}
	public void setAgent(Agent agent) {
		this.agent = agent;
	}

}
