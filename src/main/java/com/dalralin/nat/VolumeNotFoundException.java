/*
 * Checked exception raised when a volume path does not exist or the native lookup reports code 2.
 */
package com.dalralin.nat;

public class VolumeNotFoundException extends Exception {

	public VolumeNotFoundException() {

	}

	public VolumeNotFoundException(String message) {
		super(message);
	}

	public VolumeNotFoundException(Throwable cause) {
		super(cause);
	}

	public VolumeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
