package com.dalralin.util;

import com.dalralin.GlobalConstants;

import java.io.Serializable;

/**
 * The superclass has the same simple name, so it is fully qualified.
 */
public class LocalizedException extends mazz.i18n.exception.LocalizedException {
	private static final long serialVersionUID = 1L;
	private String msgKey;
	/**
	 * Starts as an empty array, so getVarArgs() does not return null for the constructors that
	 * take no arguments.
	 */
	private Serializable[] varargs = new Serializable[0];
	
	public LocalizedException(){
		super();
	}
	
	/**
	 * Creates an exception with the localized
	 * message for the given key.
	 * 
	 * @param msgKey - Message key
	 */
	public LocalizedException( String msgKey){
		// The message text is looked up from GlobalConstants.Rb by msgKey.
		super(GlobalConstants.Rb, msgKey, new Object[0]);
		this.msgKey=msgKey;
		
	}
	
	/**
	 * Creates an exception with the localized
	 * message for the given key and arguments.
	 * 
	 * @param msgKey - Message key
	 * @param varargs - Message arguments
	 */
	public LocalizedException( String msgKey, Serializable... varargs){
		// The cast hands over the arguments as the Object array the superclass takes.
		super(GlobalConstants.Rb, msgKey, (Object[]) varargs);
		this.msgKey=msgKey;
		this.varargs=varargs;
	}
	
	/**
	 * Use when wrapping an exception and a localized
	 * message is needed.
	 * 
	 * @param original - Original Exception
	 * @param msgKey - Message key
	 */
	public LocalizedException(Throwable original, String msgKey){
		super(original, GlobalConstants.Rb, msgKey, new Object[0] );
		this.msgKey=msgKey;
	}
	
	/**
	 * Use when wrapping an exception and a localized
	 * message is needed.
	 * 
	 * @param original - Original Exception
	 * @param msgKey - Message key
	 * @param varargs - Message arguments
	 */
	public LocalizedException(Throwable original, String msgKey, Serializable... varargs ){
		super(original, GlobalConstants.Rb, msgKey, (Object[]) varargs );
		this.msgKey=msgKey;
		this.varargs=varargs;
	}
	

	public LocalizedException(Throwable t){
		// Wrap-only form: msgKey stays null and no localized message is built.
		super(t);
	}


	public String getMsgKey() {
		return msgKey;
	}
	
	public Serializable[] getVarArgs(){
		return varargs;
	}
}
