/*
 * Localized exception used by AgentFacade for failed agent calls; every constructor forwards to
 * LocalizedException. A call with one String, such as a message key, resolves to the fixed-arity
 * constructor before the varargs one.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class AgentException extends LocalizedException
{
	private static final long serialVersionUID = 1L;

	public AgentException()
	{
		super();
	}

	public AgentException(String messageId)
	{
		super(messageId);
	}
	
	public AgentException(String messageId, Serializable... messageArgs)
	{
		super(messageId, messageArgs);
	}

	public AgentException(Throwable cause, String messageId)
	{
		super(cause, messageId);
	}

	public AgentException(Throwable cause, String messageId, Serializable... messageArgs)
	{
		super(cause, messageId, messageArgs);
	}
	
	public AgentException(Throwable cause)
	{
		super(cause);
	}
}
