/*
 * A JPA entity that records which GrantedAgentPermission values a group holds on one agent. Its id
 * is a UUID stored in two columns, created at random when none is given. Equality and hashing
 * ignore the id and the permissions and compare only the group and agent pair.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class GroupAgentPermission implements BaseEntity<UUID>, AgentPermission {
	static final long serialVersionUID = 1L;
	
	@EmbeddedId
	@AttributeOverrides({ @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "groupAgentPermissionIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "groupAgentPermissionIDMost")) })
	protected UUID id;
	
	@ManyToOne
	@JoinColumns(value = { 
			@JoinColumn(name = "groupIDLeast", referencedColumnName = "groupIDLeast"),
			@JoinColumn(name = "groupIDMost", referencedColumnName = "groupIDMost") })
	protected Group group;	
	
	@ManyToOne
	@JoinColumns(value = { 
			@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost") })
	protected Agent agent;
	
	
	/**
	 * The whole set maps to a single column with this length limit.
	 */
	@Column(length = 32672)
	protected HashSet<GrantedAgentPermission> permissions = new HashSet<GrantedAgentPermission>();

	public GroupAgentPermission() {
		this((UUID) null);
	}

	/**
	 * Chains through this() so the new record gets a fresh random id before group and agent are
	 * set.
	 */
	public GroupAgentPermission(Group group, Agent agent) {
		this();
		this.group = group;
		this.agent = agent;
	}

	public GroupAgentPermission(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;

	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
	public Agent getAgent() {
		return agent;
	}

	@Override
	public void setAgent(Agent agent) {
		this.agent = agent;
	}
	
	

	@Override
	public Set<GrantedAgentPermission> getPermissions() {
		return permissions;
	}

	/**
	 * Copies into a new HashSet so later changes to the caller's set do not reach the entity; a
	 * null argument makes the HashSet constructor throw NullPointerException.
	 */
	@Override
	public void setPermissions(Set<GrantedAgentPermission> permissions) {
		this.permissions = new HashSet<GrantedAgentPermission>(permissions);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other instanceof GroupAgentPermission == false) {
			return false;
		}
		GroupAgentPermission cast = (GroupAgentPermission) other;
		
		// Two records for the same group and agent are equal even with different ids or
		// permissions; null matches only null on each side.
		return ((this.group == null && cast.group == null) || (this.group != null && this.group.equals(cast.group)))
				&& ((this.agent == null && cast.agent == null) || (this.agent != null && this.agent.equals(cast.agent)));
	}

	@Override
	public int hashCode() {
		// Matches equals: null parts count as 0, so a record with neither group nor agent hashes
		// to 0.
		int result = (group == null) ? 0 : group.hashCode();
		result = 31 * result + ((agent == null) ? 0 : agent.hashCode());
		return result;
	}

}
