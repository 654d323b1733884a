/*
 * Metadata error built on LocalizedException; each constructor passes a message key, optional
 * Serializable template parameters and an optional cause straight to the superclass.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class MetaDataException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public MetaDataException(String msg) {
		super(msg);
	}
	
	public MetaDataException(Throwable r, String msg) {
		super(r, msg);
	}

	/**
	 * The parameters fill placeholders in the keyed message; for example, UNABLE_TO_DELETE is
	 * thrown with the path for {0}.
	 */
	public MetaDataException(String msgTemplate, Serializable ... params) {
		super(msgTemplate, params);
	}

	public MetaDataException(Throwable r, String msgTemplate, Serializable ... params) {
		super(r, msgTemplate, params);
	}
	
    public MetaDataException(Throwable r) {
        super(r);
    }
}
