/*
 * Integer codes for a managed database's lifecycle, running from not started through starting,
 * running, stopping and stopped, plus separate codes for error and does-not-exist.
 */
package com.dalralin.backup.server.db;

public class DatabaseManagerStatus {
	
	public static int DATABASE_STATUS_NOTSTARTED = 0;
	public static int DATABASE_STATUS_STARTING = 1;
	public static int DATABASE_STATUS_RUNNING = 2;
	public static int DATABASE_STATUS_STOPPING = 3;
	public static int DATABASE_STATUS_STOPPED = 4;	
	
	public static int DATABASE_STATUS_ERROR = 255;
	public static int DATABASE_STATUS_DOESNT_EXIST = 256;
	
}
