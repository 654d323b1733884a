/*
 * Stores a web interface account and serves it to Spring Security as UserDetails. The id's halves
 * go to agentIDLeast and agentIDMost, the columns that group membership and user data join on.
 * Only the enabled flag can block a login here, as the expiry and lock checks always pass.
 * Equality follows the id while ordering follows the username.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

/**
 * A user of the web interface. USER is a reserved word in Derby, hence the table name.
 */
@Entity
@Table(name = "R1_USER")
public class User implements BaseEntity<UUID>, UserDetails, Comparable<User> {

	static final long serialVersionUID = 1L;

	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "agentIDLeast")),
		@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "agentIDMost"))
	})
	protected UUID id;

	/**
	 * The username must be present and unique; compareTo relies on it being non-null.
	 */
	@Column(nullable = false, unique = true)
	protected String username;

	@Column
	protected String password;

	@Column
	protected Boolean enabled = true;

	@Column
	protected String emailAddress;

	/**
	 * Authorities are loaded together with the user, so getAuthorities needs no further query.
	 * Every operation cascades to them, and an Authority dropped from this collection is deleted
	 * as an orphan.
	 */
	@OneToMany(mappedBy = "user", cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
	@Cascade({org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	protected Collection<Authority> grantedAuthorities = new ArrayList<Authority>();

	public User() {
		this(null);
	}

	public User(UUID id) {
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

	@Override
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	/**
	 * A null flag counts as disabled, so only an explicit TRUE lets the account log in.
	 */
	@Override
	public boolean isEnabled() {
		return enabled != null && enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Collection<Authority> getGrantedAuthorities() {
		return grantedAuthorities;
	}

	public void setGrantedAuthorities(Collection<Authority> grantedAuthorities) {
		this.grantedAuthorities = grantedAuthorities;
	}

	/**
	 * Copies the authorities into a new array on each call; an empty collection gives an empty
	 * array.
	 */
	@Override
	public GrantedAuthority[] getAuthorities() {
		return grantedAuthorities.toArray(new GrantedAuthority[grantedAuthorities.size()]);
	}

	/**
	 * Accounts never expire, are never locked and never have expired credentials, so isEnabled is
	 * the only check that can refuse a login.
	 */
	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	/**
	 * Orders by username, while equals compares ids: two users with different ids and the same
	 * username compare as 0 yet are not equal.
	 */
	@Override
	public int compareTo(User other) {
		return username.compareTo(other.getUsername());
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof User)) {
			return false;
		}
		return id.equals(((User) o).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
