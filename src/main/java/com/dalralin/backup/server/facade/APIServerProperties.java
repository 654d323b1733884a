/*
 * Holds the settings for a plain HTTP listener and an SSL listener: an enable flag, a port and a
 * connection cap for each, plus a keystore path and password for SSL. It is a plain mutable bean
 * with no validation and no shared state beyond its own fields. Each boolean flag can be read
 * through both an is- and a get- accessor, and both return the same field.
 */
package com.dalralin.backup.server.facade;

public class APIServerProperties {

	protected boolean		httpEnabled;
	/**
	 * Boxed Integer, so this stays null until a setter assigns it. A caller that unboxes it to int
	 * while it is null gets a NullPointerException.
	 */
	protected Integer		httpPort;
	protected Integer		httpMaxConnections;
	protected boolean		sslEnabled;
	protected Integer		sslPort;
	protected Integer		sslMaxConnections;
	protected String		sslKeystorePath;
	protected String		sslKeystorePassword;
	
	public boolean isHttpEnabled() {
		return httpEnabled;
	}

	public boolean getHttpEnabled() {
		return isHttpEnabled();
	}
	
	public void setHttpEnabled(boolean httpEnabled) {
		this.httpEnabled = httpEnabled;
	}

	public Integer getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer httpPort) {
		this.httpPort = httpPort;
	}

	public Integer getHttpMaxConnections() {
		return httpMaxConnections;
	}

	public void setHttpMaxConnections(Integer httpMaxConnections) {
		this.httpMaxConnections = httpMaxConnections;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public boolean getSslEnabled() {
		return isSslEnabled();
	}
	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public Integer getSslPort() {
		return sslPort;
	}

	public void setSslPort(Integer sslPort) {
		this.sslPort = sslPort;
	}

	public Integer getSslMaxConnections() {
		return sslMaxConnections;
	}

	public void setSslMaxConnections(Integer sslMaxConnections) {
		this.sslMaxConnections = sslMaxConnections;
	}

	public String getSslKeystorePath() {
		return sslKeystorePath;
	}

	public void setSslKeystorePath(String sslKeystorePath) {
		this.sslKeystorePath = sslKeystorePath;
	}

	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	public void setSslKeystorePassword(String sslKeystorePassword) {
		this.sslKeystorePassword = sslKeystorePassword;
	}

	

}
