/*
 * Localized exception for activation failures; each constructor forwards to LocalizedException and
 * adds no state. A call with a single String resolves to the fixed one-argument constructor,
 * because Java tries overloads without varargs before the varargs form.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class ActivationException extends LocalizedException
{
	private static final long serialVersionUID = 1L;

	public ActivationException()
	{
		super();
	}

	public ActivationException(String messageId, Serializable... messageArgs)
	{
		super(messageId, messageArgs);
	}

	public ActivationException(String message)
	{
		super(message);
	}

	public ActivationException(Throwable cause, String messageId)
	{
		super(cause, messageId);
	}

	public ActivationException(Throwable cause, String messageId, Serializable... messageArgs)
	{
		super(cause, messageId, messageArgs);
	}

	public ActivationException(Throwable cause)
	{
		super(cause);
	}
}
