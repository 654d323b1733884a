/*
 * Exception that carries a localized message key, optional Serializable substitutes for that
 * message and an optional cause; each constructor passes its arguments unchanged to the matching
 * LocalizedException constructor.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class DiskSafeException extends LocalizedException {
	private static final long serialVersionUID = 1L;
	
	public DiskSafeException() {
		
	}
	public DiskSafeException(String messageKey) {
		super(messageKey);
		
	}
	public DiskSafeException(String messageKey, Serializable... substitutes) {
		super(messageKey, substitutes);
		
	}
	public DiskSafeException(Throwable e, String messageKey) {
		super(e,messageKey);
		
	}
	public DiskSafeException(Throwable e, String messageKey, Serializable... substitutes) {
		super(e,messageKey, substitutes);
		
	}
	public DiskSafeException(Throwable e) {
		super(e);
		
	}
}
