/*
 * Native message call used by the hello command to test library loading.
 */
package com.dalralin.nat;

public class Test {
	public native void displayMessage();
}
