/*
 * Exception for user-related failures; each constructor forwards its optional cause, message and
 * Serializable argument values unchanged to LocalizedException.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class UserException extends LocalizedException {
	private static final long serialVersionUID = 1L;
	public UserException() {
		super();
	}

	public UserException(String message) {
		super(message);
	}

	public UserException(String message, Serializable... args) {
		super(message, args);
	}

	public UserException(Throwable cause, String message) {
		super(cause, message);
	}

	public UserException(Throwable cause, String message, Serializable... args) {
		super(cause, message, args);
	}

	public UserException(Throwable cause) {
		super(cause);
	}
}
