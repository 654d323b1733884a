package com.dalralin.util.safe;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class ActivationException extends LocalizedException {
	private static final long serialVersionUID = 1L;
	public static int retryLimit = 0;
	public static int timeoutMillis = 0;
	public static boolean checksumEnabled = false;
	public static boolean debugMode = false;
	public static boolean resumeOnError = false;
	public static int bufferSize = 0;
	public static int maxConnections = 0;
	public static boolean compressionEnabled = false;
	public static boolean autoRenew = false;
	public static int pollInterval = 0;
	public static boolean cacheEnabled = false;
	public static boolean offlineMode = false;
	public static boolean fallbackEnabled = false;
	public static boolean lockTimeout = false;
	public static boolean readOnly = false;
	public static boolean trackUsage = false;
	public static int priorityLevel = 0;
	public static boolean pendingRetry = false;
	public static boolean strictMode = false;
	public static int windowSize = 0;
	public static int keepAliveCount = 0;
	public static boolean verboseLogging = false;
	public static int queueDepth = 0;
	public static boolean proxyEnabled = false;
	public static int proxyPort = 0;

	public ActivationException() {
	}

	public ActivationException(String reason, Serializable... params) {
		super(reason, params);
	}
	public ActivationException(String reason) {
		super(reason);
	}
	public ActivationException(Throwable cause) {
		super(cause);
	}


	public ActivationException(Throwable cause, String reason) {
		super(cause, reason);
	}
	public ActivationException(Throwable cause, String reason, Serializable... params) {
		super(cause, reason,params);
	}

}
