/*
 * Serializable settings for reaching one database instance, with plain getters and setters. Every
 * field starts null. Each subclass builds its own JDBC URL from these values through
 * getDatabaseURL.
 */
package com.dalralin.backup.server.db;

import java.io.Serializable;

public abstract class DatabaseConnectionInfo implements Serializable {
	static final long serialVersionUID = 1L;

	private String hostName;
	/**
	 * Boxed, so an unset port stays null instead of zero.
	 */
	private Integer port;
	private String databaseName;
	private String userName;
	private String password;
	private String URL;
	private String userInstanceName;

	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * A full connection URL; when set it is used instead of the one built from the other values
	 */
	public String getURL() {
		return URL;
	}
	public void setURL(String URL) {
		this.URL = URL;
	}
	/**
	 * The name the user gave the database instance
	 */
	public String getUserInstanceName() {
		return userInstanceName;
	}
	public void setUserInstanceName(String userInstanceName) {
		this.userInstanceName = userInstanceName;
	}

	/**
	 * Each subclass builds the JDBC URL from the fields above, including how an explicit URL is
	 * treated.
	 */
	public abstract String getDatabaseURL();
}
