package com.dalralin.backup.server.om;

import com.dalralin.DerbyWrapper;
import com.dalralin.HibernateWrapper;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts Derby and Hibernate once per test run on a fresh data directory.
 */
public class OMTestDatabase {

	private static File dataDir;

	/**
	 * The data directory is chosen only on the first call, so later calls, including calls after a
	 * shutdown, reopen the same database. Derby and Hibernate are started on every call.
	 */
	public static synchronized File start() throws Exception {
		if (dataDir == null) {
			dataDir = Files.createTempDirectory("om-test").toFile();
			dataDir.deleteOnExit();
			DerbyWrapper.getInstance().setDataPath(dataDir.getAbsolutePath());
		}
		DerbyWrapper.getInstance().start();
		HibernateWrapper.getInstance().start();
		return dataDir;
	}
}
