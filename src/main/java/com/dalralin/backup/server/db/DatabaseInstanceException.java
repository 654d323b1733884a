/*
 * Checked exception for database instance failures; the constructors forward a message key, its
 * Serializable parameters or a cause to LocalizedException, and one of them takes only a cause.
 */
package com.dalralin.backup.server.db;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class DatabaseInstanceException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public DatabaseInstanceException(String message) {
		super(message);
	}

	public DatabaseInstanceException(String message, Serializable...parameters) {
		super(message, parameters);
	}

	public DatabaseInstanceException(Throwable cause, String message) {
		super(cause, message);
	}

	public DatabaseInstanceException(Throwable cause) {
		super(cause);
	}
}
