/*
 * Localized restore failure built from a message key, optionally with Serializable parameters for
 * placeholders such as {0} or with an underlying cause.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class DatabaseRestoreException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public DatabaseRestoreException(String message) {
		super(message);
	}

	public DatabaseRestoreException(String message, Serializable...parameters) {
		super(message, parameters);
	}

	public DatabaseRestoreException(Throwable cause, String message) {
		super(cause, message);
	}

	public DatabaseRestoreException(Throwable cause) {
		super(cause);
	}
}
