/*
 * Holds a key's descriptive strings together with its public key, with one getter and one setter
 * per field. The one constructor is private, so objects can only be created from inside this
 * class; after that every field can be replaced through its setter, and no value is validated or
 * checked for null.
 */
package com.dalralin.util.safe;

import java.security.PublicKey;

public class KeyRecord {
	/**
	 * Stores each argument exactly as passed, so any of them may be null.
	 */
	private KeyRecord(String name, String subject, PublicKey publicKey,
			String issuer, String serial, String thumbprint, String location) {
		this.name = name;
		this.subject = subject;
		this.publicKey = publicKey;
		this.issuer = issuer;
		this.serial = serial;
		this.thumbprint = thumbprint;
		this.location = location;
	}

	private String name;
	private String subject;
	/**
	 * Kept by reference, so getPublicKey hands back the same object that was stored.
	 */
	private PublicKey publicKey;
	private String issuer;
	private String serial;
	private String thumbprint;
	private String location;		

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getThumbprint() {
		return thumbprint;
	}

	public void setThumbprint(String thumbprint) {
		this.thumbprint = thumbprint;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}		
	
}
