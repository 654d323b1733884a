/*
 * Maps a named set of users to the R1GROUP table, keyed by an embedded UUID whose two halves land
 * in groupIDLeast and groupIDMost. Members are linked through a join table that points at User's
 * agentID columns, and the group owns its GroupAgentPermission rows, which refer back to it
 * through their group field. Identity rests on the id alone, which is assigned when the group is
 * built.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Collection;
import java.util.HashSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A group of users. GROUP is a reserved word in Derby, hence the table name.
 */
@Entity
@Table(name = "R1GROUP")
public class Group implements BaseEntity<UUID> {

	static final long serialVersionUID = 1L;

	/**
	 * The overrides name the two id columns; the GROUPUSERS join columns below reference these
	 * exact names, so renaming one means renaming both.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "groupIDLeast")),
		@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "groupIDMost"))
	})
	protected UUID id;

	@Column(nullable = false, unique = true)
	protected String name;

	/**
	 * Each join row holds both halves of the group id and both halves of the user id; the user
	 * side references the column names that User's own id overrides define.
	 */
	@ManyToMany
	@JoinTable(name = "GROUPUSERS",
		joinColumns = {
			@JoinColumn(name = "groupIDLeast", referencedColumnName = "groupIDLeast"),
			@JoinColumn(name = "groupIDMost", referencedColumnName = "groupIDMost")
		},
		inverseJoinColumns = {
			@JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost")
		}
	)
	protected Collection<User> users = new HashSet<User>();

	/**
	 * Every operation cascades, so persisting, merging or removing a group does the same to each
	 * permission in this collection.
	 */
	@OneToMany(mappedBy = "group", cascade = {CascadeType.ALL})
	protected Collection<GroupAgentPermission> groupAgentPermissions = new HashSet<GroupAgentPermission>();

	public Group() {
		this(null);
	}

	/**
	 * A null id is replaced by a random one, so both constructors leave the group with a non-null
	 * id before it is ever saved.
	 */
	public Group(UUID id) {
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}

	public Collection<GroupAgentPermission> getGroupAgentPermissions() {
		return groupAgentPermissions;
	}

	public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
		this.groupAgentPermissions = groupAgentPermissions;
	}

	/**
	 * Only the id is compared, so two groups with the same id are equal even when their names or
	 * members differ, and a subclass instance with that id also matches.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Group)) {
			return false;
		}
		return id.equals(((Group) o).getId());
	}

	/**
	 * Hashes the id alone, matching equals, so a group stays findable in a HashSet while its name
	 * or members change.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
