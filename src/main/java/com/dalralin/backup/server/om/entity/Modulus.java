/*
 * Embeddable holder for a large integer that is kept both as two's-complement bytes and as a
 * BigInteger. Each setter updates the other form.
 */
package com.dalralin.backup.server.om.entity;

import java.math.BigInteger;

import javax.persistence.Embeddable;

@Embeddable
public class Modulus {
	protected byte[]	bytes	= new byte[0];
	/**
	 * Marked transient, so only the bytes are persisted, and the getter rebuilds the number from
	 * them after loading.
	 */
	protected transient BigInteger modulusNumeric;

	public Modulus() {
		super();
	}

	public Modulus(byte[] modulus) {
		this.setBytes(modulus);
	}

	public Modulus(BigInteger modulusNumeric) {
		this.setModulusNumeric(modulusNumeric);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] modulus) {
		this.bytes = modulus;
		this.modulusNumeric = new BigInteger(this.bytes);
	}

	public BigInteger getModulusNumeric() {
		// Empty bytes are skipped because BigInteger rejects a zero-length array, so an unset
		// modulus returns null.
		if (this.modulusNumeric == null && this.bytes.length != 0) {
			this.modulusNumeric = new BigInteger(this.bytes);
		}
		return modulusNumeric;
	}

	public void setModulusNumeric(BigInteger modulusNumeric) {
		this.modulusNumeric = modulusNumeric;
		// toByteArray adds a sign byte when needed, so 255 becomes the two bytes 0x00 0xFF and
		// reads back as 255.
		this.bytes = modulusNumeric.toByteArray();
	}
}
