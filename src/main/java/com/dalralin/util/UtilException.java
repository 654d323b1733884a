/*
 * Checked exception that Util methods throw for I/O, buffer-bounds and format errors; its
 * constructors forward message and cause to Exception.
 */
package com.dalralin.util;

/**
 * Exception class for all utility methods.
 */

public class UtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public UtilException(){
		super();
	}
	public UtilException(String message){
		super(message);
	}
	public UtilException(Throwable t){
		super(t);
	}
	public UtilException(String message, Throwable t)
	{
		super(message, t);
	}
}
