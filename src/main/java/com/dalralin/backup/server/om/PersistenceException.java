/*
 * An exception for the persistence layer that carries a message name, optional serializable
 * message arguments and an optional cause. Each constructor hands these to LocalizedException
 * unchanged, and the overloads differ only in which parts they supply.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class PersistenceException extends LocalizedException {

	static final long serialVersionUID = 1L;

	public PersistenceException() {
	}

	public PersistenceException(String messageName) {
		super(messageName);
	}

	public PersistenceException(String messageName, Serializable ... messageArguments) {
		super(messageName, messageArguments);
	}

	public PersistenceException(Throwable cause, String messageName) {
		super(cause, messageName);
	}

	public PersistenceException(Throwable cause, String messageName, Serializable ... messageArguments) {
		super(cause, messageName, messageArguments);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}

}
