/*
 * Localized exception for startup failures; each constructor forwards to LocalizedException and
 * adds no state, and a single String argument picks the plain one-argument constructor rather than
 * the varargs form.
 */
package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class StartupException extends LocalizedException
{
	static final long serialVersionUID = 1L;
	public StartupException()
	{
		super();
	}
	
	public StartupException(String message)
	{
		super(message);
	}

	public StartupException(String messageId, Serializable... messageArgs)
	{
		super(messageId, messageArgs);
	}

	public StartupException(Throwable cause)
	{
		super(cause);
	}

	public StartupException(Throwable cause, String messageId)
	{
		super(cause, messageId);
	}
	
	
}
