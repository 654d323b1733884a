/*
 * Embeds a 128 bit id as two long fields, so an entity maps it onto two long columns named by its
 * attribute overrides. Parsing, random generation, hashing and text form are handed to
 * java.util.UUID, so values compare and print the same as the standard class. getRawBytes gives
 * the same bits as 16 bytes and is kept out of the mapping.
 */
package com.dalralin.backup.server.om.uuid;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * A 128 bit identifier stored as two long columns, written and parsed
 * as java.util.UUID writes and parses it.
 */
@Embeddable
public class UUID implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mostSignificantBits;
	private long leastSignificantBits;

	/**
	 * The persistence provider needs this constructor to build the embedded id before filling its
	 * two fields.
	 */
	public UUID() {
	}

	public UUID(long mostSignificantBits, long leastSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	/**
	 * Parsing is left to java.util.UUID.fromString, which throws IllegalArgumentException on
	 * malformed text.
	 */
	public UUID(String uuid) {
		this(java.util.UUID.fromString(uuid));
	}

	private UUID(java.util.UUID uuid) {
		this(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	public static UUID fromString(String uuid) {
		return new UUID(uuid);
	}

	public long getMostSignificantBits() {
		return mostSignificantBits;
	}

	public void setMostSignificantBits(long mostSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
	}

	public long getLeastSignificantBits() {
		return leastSignificantBits;
	}

	public void setLeastSignificantBits(long leastSignificantBits) {
		this.leastSignificantBits = leastSignificantBits;
	}

	/** The 16 bytes of the id, most significant first. */
	@javax.persistence.Transient
	public byte[] getRawBytes() {
		// ByteBuffer writes big-endian, so bytes 0 to 7 hold mostSignificantBits and bytes 8 to 15
		// leastSignificantBits, both high byte first.
		return java.nio.ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array();
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so a null argument gives false without a separate check.
		if (!(other instanceof UUID)) {
			return false;
		}
		UUID o = (UUID) other;
		return mostSignificantBits == o.mostSignificantBits && leastSignificantBits == o.leastSignificantBits;
	}

	@Override
	public int hashCode() {
		// Builds a java.util.UUID from the same two halves, so equal ids always hash alike and
		// match the standard class's hash.
		return new java.util.UUID(mostSignificantBits, leastSignificantBits).hashCode();
	}

	@Override
	public String toString() {
		// Gives the standard hyphenated hex form, which the String constructor and fromString
		// parse back to an equal id.
		return new java.util.UUID(mostSignificantBits, leastSignificantBits).toString();
	}
}
