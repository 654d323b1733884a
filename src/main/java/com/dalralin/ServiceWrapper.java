/*
 * Singleton general-service stage whose synchronized start and shutdown are guarded by a started
 * flag. start sets the flag before running serviceSetup, so if setup throws the flag stays true
 * and a repeated start returns without retrying. shutdown only clears the flag.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.safe.SafeRunner;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

/**
 * This wrapper does general service setup and wraps the orchestration of general services here
 */
public class ServiceWrapper implements Wrapper {
	private static ServiceWrapper instance;
	private static final String NAME = "General Service";
	private static final Logger logger = LoggerFactory.getLogger(ServiceWrapper.class);
	private Boolean started = false;
	private String configDir = "./conf";

	private ServiceWrapper() {
	}

	public static synchronized ServiceWrapper getInstance() {
		if (instance == null) {
			instance = new ServiceWrapper();
		}
		return instance;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	public synchronized void shutdown() throws ShutdownException {
		if (!started) {
			return;
		}
		started = false;
	}

	public synchronized void start() throws StartupException {
		if (started) {
			return;
		}
		started = true;
		serviceSetup();
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	/**
	 * Runs prepare, validate and finish in that order; a ServerException from validation is
	 * rethrown as StartupException, so finishSetup is skipped.
	 */
	private void serviceSetup() throws StartupException {
		SafeRunner.prepareServices();
		try {
			SafeRunner.validateServices();
		} catch (ServerException e) {
			throw new StartupException(e);
		}
		SafeRunner.finishSetup();
	}
}
