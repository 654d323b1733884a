/*
 * A LocalizedException for database errors; each constructor passes its message, optional
 * Serializable arguments and optional cause straight to the matching superclass constructor.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class DatabaseException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Serializable... args) {
		super(message, args);
	}

	public DatabaseException(Throwable cause, String message) {
		super(cause, message);
	}

	public DatabaseException(Throwable cause, String message, Serializable... args) {
		super(cause, message, args);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}

}
