/*
 * Links one user to one agent and holds the set of agent permissions granted to that user there.
 * It implements AgentPermission and is keyed by a random UUID stored as two columns. Equality and
 * hashing use only the user and agent pair. Two records for the same pair therefore count as equal
 * even when their ids differ, and a set holds only one of them.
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

/**
 * Relationship between user permissions and a particular agent
 */
@Entity
public class UserAgentPermission implements BaseEntity<UUID>, AgentPermission {
    static final long serialVersionUID = 1L;
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "userAgentPermissionIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "userAgentPermissionIDMost"))
    })
    protected UUID id;

    @ManyToOne
    @JoinColumns({
            // The user foreign key is stored in userIDLeast/userIDMost and references the user key
            // columns named agentIDLeast/agentIDMost.
            @JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"),
            @JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost"),
    })
    protected User user;

    @ManyToOne
    @JoinColumns({
            @JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
            @JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost")
    })
    protected Agent agent;


    /**
     * The permission set is persisted as one serialized column sized to 32672.
     */
    @Column(length = 32672)
    protected HashSet<GrantedAgentPermission> permissions = new HashSet<GrantedAgentPermission>();

    public UserAgentPermission(User user, Agent agent) {
        // Calls the id constructor chain first, so a random UUID is assigned before the user and
        // agent are set.
        this();
        this.user = user;
        this.agent = agent;

    }

    public UserAgentPermission() {
        this(null);
    }

    public UserAgentPermission(UUID id) {
        if (id == null) {
            id = UUID.randomUUID();
        }
        this.id = id;
    }

    /**
     * Get the Id for this instance.
     *
     * @return the Id
     */
    public UUID getId() {
        return id;
    }

    /**
     * Set the Id for this instance.
     *
     * @param id
     */
    public void setId(UUID id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public Set<GrantedAgentPermission> getPermissions() {
        // Returns the internal set itself, so changes made through it change this entity.
        return permissions;
    }

    public void setPermissions(Set<GrantedAgentPermission> permissions) {
        // Copies the given set, so later changes to the caller's set do not reach this entity; a
        // null argument throws NullPointerException.
        this.permissions = new HashSet<GrantedAgentPermission>(permissions);
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof UserAgentPermission)) {
            return false;
        }
        UserAgentPermission uap = (UserAgentPermission) o;
        // Null-safe per field. For example, user U with agent null equals another record with user
        // U and agent null, but not one with user U and agent A.
        return ((user == null && uap.user == null) || (user != null && user.equals(uap.user))) && ((agent == null && uap.agent == null) || (agent != null && agent.equals(uap.agent)));
    }

    public int hashCode() {
        // Matches equals: with both fields null the hash is 0, otherwise it is 31 times the user
        // hash plus the agent hash.
        int result = (user == null) ? 0 : user.hashCode();
        result = 31 * result + ((agent == null) ? 0 : agent.hashCode());
        return result;
    }


}
