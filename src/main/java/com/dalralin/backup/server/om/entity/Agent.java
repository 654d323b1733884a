/*
 * Persists a backup agent: its host, port, unique description, optional RSA public key, operating
 * system type and a bit set of add-on flags. The embedded UUID id is split into agentIDLeast and
 * agentIDMost columns, and the same pair joins the group and user permission collections, which
 * cascade all operations and delete orphans. Equality and hash code rest on the id alone, and an
 * id is generated whenever none is given.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;

@Entity
public class Agent implements BaseEntity<UUID>, Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal, so the order of these values must not change.
	 */
	public enum AgentOSType {
		/**
		 * Ordinal 0 is the default for new agents, and UNKNOWN uses the forward slash just as
		 * LINUX does.
		 */
		UNKNOWN("/"),
		WINDOWS("\\"),
		LINUX("/");

		private String pathSeparator;

		private AgentOSType(String pathSeparator) {
			this.pathSeparator = pathSeparator;
		}

		public String getPathSeparator() {
			return pathSeparator;
		}

	}

	/**
	 * Bit mask for the MySQL add-on within addOnFlags, tested and changed by the MySQL accessors
	 * below.
	 */
	public final static Integer MYSQL_ADDON_ENABLED = 0x00000001;

	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "leastSignificantBits",  column = @Column(name = "agentIDLeast")),
		@AttributeOverride(name = "mostSignificantBits",  column = @Column(name = "agentIDMost"))
	})
	private UUID id;

	@Column(nullable=false)
	private String hostname;

	/**
	 * The unique constraint means saving two agents with the same description fails at the
	 * database.
	 */
	@Column(nullable=false, unique=true)
	private String description;

	/**
	 * Agents built without a port use 1167.
	 */
	@Column(nullable=false)
	private Integer portNumber = 1167;

	public Agent() {
		this((UUID)null);
	}

	/**
	 * A null id yields a fresh random UUID, so the no-argument and hostname constructors always
	 * produce an agent that has an id.
	 */
	public Agent(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	public Agent(String hostname) {
		this((UUID)null);
		setHostname(hostname);
	}

	public Agent(String hostname, Integer portNumber) {
		this(hostname);
		setPortNumber(portNumber);
	}

	/**
	 * Because of DELETE_ORPHAN, removing a permission from this collection deletes its row.
	 */
	@OneToMany(cascade={CascadeType.ALL})
	@Cascade({org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@JoinColumns({
		@JoinColumn(name="agentIDLeast", referencedColumnName="agentIDLeast"),
		@JoinColumn(name="agentIDMost", referencedColumnName="agentIDMost")
	})
	protected Collection<GroupAgentPermission> groupAgentPermissions = new HashSet<GroupAgentPermission>();

	@OneToMany(cascade={CascadeType.ALL})
	@Cascade({org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@JoinColumns({
		@JoinColumn(name="agentIDLeast", referencedColumnName="agentIDLeast"),
		@JoinColumn(name="agentIDMost", referencedColumnName="agentIDMost")
	})
	protected Collection<UserAgentPermission> userAgentPermissions = new HashSet<UserAgentPermission>();

	/**
	 * Holds BigInteger.toByteArray output, the big-endian two's-complement form, so getModulus
	 * rebuilds the same value with new BigInteger.
	 */
	@Column(length = 32672)
	private byte[] modulus;	// RSA modulus of the agent's public key

	@Column
	private Long publicExponent; // RSA public exponent of the agent's public key

	@Column
	private AgentOSType agentOSType = AgentOSType.UNKNOWN;

	/**
	 * The column allows null, so each flag accessor first turns null into 0.
	 */
	@Column
	private Integer addOnFlags = 0;

	/**
	 * Returns the UUID of this agent
	 */
	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getPortNumber() {
		return portNumber;
	}
	/**
	 * Grouping is turned off so a port such as 8080 prints as 8080, not with a locale separator as
	 * 8,080.
	 */
	public String getPortNumberString() {
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setGroupingUsed(false);
		return formatter.format(portNumber);
	}
	public void setPortNumber(Integer portNumber) {
		// Accepts 1 through 65535, and rejects 0 and anything beyond 16 bits.
		if (portNumber < 1 || portNumber > 65535) { // full 16-bit unsigned int
			throw new IllegalArgumentException("Invalid port number");
		}
		this.portNumber = portNumber;
	}

	public BigInteger getModulus() {
		return modulus == null ? null : new BigInteger(modulus);
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus == null ? null : modulus.toByteArray();
	}

	public Long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(Long publicExponent) {
		this.publicExponent = publicExponent;
	}

	/**
	 * A key counts as present only when both the modulus and the exponent are set.
	 */
	public boolean hasPublicKey() {
		return this.modulus != null && this.publicExponent != null;
	}

	public AgentOSType getAgentOSType() {
		return agentOSType;
	}

	public void setAgentOSType(AgentOSType agentOSType) {
		this.agentOSType = agentOSType;
	}

	public Integer getAddOnFlags() {
		if (addOnFlags == null) { addOnFlags = 0; };
		return addOnFlags;
	}

	public void setAddOnFlags(Integer addOnFlags) {
		this.addOnFlags = (addOnFlags != null) ? addOnFlags : 0;
	}

	public boolean isMySQLAddOnEnabled() {
		if (addOnFlags == null) { addOnFlags = 0; };
		// With flags 3 the mask gives 1, so this returns true; with flags 2 it gives 0, so it
		// returns false.
		return (Agent.MYSQL_ADDON_ENABLED & addOnFlags) > 0;
	}

	public boolean getMySQLAddOnEnabled() {
		return isMySQLAddOnEnabled();
	}

	public void setMySQLAddOnEnabled(boolean enabled) {
		if (addOnFlags == null) { addOnFlags = 0; };
		if (enabled) {
			addOnFlags |= Agent.MYSQL_ADDON_ENABLED;
		} else {
			// Clears only the MySQL bit, so flags 3 become 2 and the other bits are kept.
			addOnFlags = addOnFlags & (~Agent.MYSQL_ADDON_ENABLED);
		}
	}

	public Collection<GroupAgentPermission> getGroupAgentPermissions() {
		return groupAgentPermissions;
	}

	public void setGroupAgentPermissions(
			Collection<GroupAgentPermission> groupAgentPermissions) {
		this.groupAgentPermissions = groupAgentPermissions;
	}

	public Collection<UserAgentPermission> getUserAgentPermissions() {
		return userAgentPermissions;
	}

	public void setUserAgentPermissions(
			Collection<UserAgentPermission> userAgentPermissions) {
		this.userAgentPermissions = userAgentPermissions;
	}

	@Override
	public boolean equals(Object o) {

		if (o == null || !(o instanceof Agent)) {
			return false;
		}

		// Compares ids only, so two agents with the same UUID are equal whatever their other
		// fields hold.
		return id.equals(((Agent)o).getId());
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the id, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

}
