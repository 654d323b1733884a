/*
 * File system error that carries a message key with optional serializable parameters, a cause, or
 * both. These are passed on to the localized base exception.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class FsException extends LocalizedException  {
	private static final long serialVersionUID = 1L;
	public FsException(String str) {
		super(str);
	}
	public FsException(String str, Serializable ... params) {
		super(str,params);
	}
	public FsException(Throwable cause, String str) {
		super(cause, str);
	}
	public FsException(Throwable cause) {
		super(cause);
	}
	
}
