/*
 * Checked exception with an optional message and cause; every constructor forwards its arguments
 * unchanged to the matching Exception constructor.
 */
package com.dalralin.util;

public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public InvalidArgumentException(){
		super();
	}
	public InvalidArgumentException(String message){
		super(message);
	}
	public InvalidArgumentException(Throwable t){
		super(t);
	}
	public InvalidArgumentException(String message, Throwable t)
	{
		super(message, t);
	}
}
