/*
 * Localized exception for shutdown failures; each constructor only forwards its message id,
 * message arguments or cause to LocalizedException and adds no state of its own.
 */
package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class ShutdownException extends LocalizedException
{
	static final long serialVersionUID = 1L;
	public ShutdownException()
	{
		super();
	}

	public ShutdownException(String messageId, Serializable... messageArgs)
	{
		super(messageId, messageArgs);
	}

	public ShutdownException(Throwable cause)
	{
		super(cause);
	}

	public ShutdownException(Throwable cause, String messageId)
	{
		super(cause, messageId);
	}
	
	
}
