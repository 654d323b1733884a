/*
 * Database types the server can handle; MySQL is the only one listed.
 */
package com.dalralin.backup.server.db;

public enum SupportedDatabaseType {
	MYSQL;
}
