/*
 * Exception for worker failures. It carries a message key with optional Serializable arguments, a
 * cause, or both, and each constructor hands them straight to LocalizedException.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class WorkerException extends LocalizedException {
	
	private static final long serialVersionUID = -4966688481144716907L;

	public WorkerException(String msgKey, Serializable... objs) {
		super(msgKey, objs);
	}
	
	public WorkerException(Throwable e, String msgKey) {
		super(e, msgKey);
	}
	
	public WorkerException(Throwable e, String msgKey, Serializable... objs) {
		super(e, msgKey, objs);
	}
	public WorkerException(Throwable e) {
		super(e);
	}

	public WorkerException(String message){
		super(message);
	}
}
