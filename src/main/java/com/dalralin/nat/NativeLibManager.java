/*
 * Loads the native library once; the static flag makes later load calls return immediately.
 */
package com.dalralin.nat;

public class NativeLibManager {

	public static final String LIB_NAME = "native";
	
	public static boolean loaded = false;
	
	public static void load() throws Exception{
		if(!loaded){
			System.loadLibrary(LIB_NAME);
			loaded = true;
		}		
	}
}
