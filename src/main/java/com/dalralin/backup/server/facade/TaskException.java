/*
 * Exception for task failures; each constructor forwards its optional cause, message and
 * Serializable argument values unchanged to LocalizedException.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class TaskException extends LocalizedException {
	private static final long serialVersionUID = 1L;
	public TaskException() {
		super();
	}

	public TaskException(String message) {
		super(message);
	}

	public TaskException(String message, Serializable... args) {
		super(message, args);
	}

	public TaskException(Throwable cause, String message) {
		super(cause, message);
	}

	public TaskException(Throwable cause, String message, Serializable... args) {
		super(cause, message, args);
	}

	public TaskException(Throwable cause) {
		super(cause);
	}
}
