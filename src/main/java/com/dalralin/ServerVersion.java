/*
 * Version identification constants for the server, combining numeric parts with display strings.
 */
package com.dalralin;

public interface ServerVersion {
	public static final Integer SERVER_VERSION_MAJOR = 3;
	public static final Integer SERVER_VERSION_MINOR = 7;
	public static final Integer SERVER_VERSION_MAINT = 8;
	public static final Integer SERVER_VERSION_BUILD = 12313;
	public static final String SERVER_VERSION_STR = "3.7.8";
	/**
	 * Concatenates the version string and build number, giving "3.7.8 build 12313".
	 */
	public static final String SERVER_LONG_VERSION_STR = SERVER_VERSION_STR + " build " + SERVER_VERSION_BUILD;
	public static final String SERVER_BUILD_DATE = "2010/11/16 12:50:44";
	public static final String SERVER_VENDOR_COPYRIGHT = "Copyright 2006-2010 Acme Backup and Widget Systems Corp.";
	public static final String SERVER_VENDOR_WEBSITE = "http://www.vendor.example";
	public static final String SERVER_HELP_WEBSITE = "http://wiki.vendor.example/display/CDP3/";
}
