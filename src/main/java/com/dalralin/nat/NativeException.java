/*
 * Checked exception for failures reported by native calls, such as unexpected return codes.
 */
package com.dalralin.nat;

public class NativeException extends Exception {

	public NativeException() {

	}

	public NativeException(String message) {
		super(message);
	}

	public NativeException(Throwable cause) {
		super(cause);
	}

	public NativeException(String message, Throwable cause) {
		super(message, cause);
	}
}
