/*
 * Task failure type that passes a message with optional Serializable arguments, a cause, or both
 * straight to LocalizedException.
 */
package com.dalralin.backup.server.task;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class TaskException extends LocalizedException {
	private static final long serialVersionUID = -4966688481144716907L;

	public TaskException(String message, Serializable... arguments) {
		super(message, arguments);
	}

	public TaskException(Throwable cause, String message) {
		super(message, cause);
	}

	public TaskException(Throwable cause) {
		super(cause);
	}

	public TaskException(String message) {
		super(message);
	}

}
