/*
 * Creates a data directory with mariadb-install-db, then runs mariadbd on a port taken from a free
 * ephemeral socket. The constructor returns only once a TCP connection to that port succeeds.
 * stop() ends the process and deletes the temporary directory. info() builds connection settings
 * for a given user and database on this server.
 */
package com.dalralin.backup.server.db;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A throw-away MariaDB server for the tests: mariadb-install-db into a temporary
 * directory, then mariadbd on a free port of 127.0.0.1; root has no password.
 */
public class MariaDBServer {
	public final int port;
	private final File dir;
	private final Process process;

	public MariaDBServer(String... options) throws Exception {
		dir = Files.createTempDirectory("mariadb").toFile();
		File data = new File(dir, "data");
		// mariadbd refuses to run as root unless told to run as that user, so --user=root is added
		// only in that case.
		boolean asRoot = "root".equals(System.getProperty("user.name"));
		List<String> install = new ArrayList<String>(Arrays.asList("mariadb-install-db", "--no-defaults",
				"--datadir=" + data, "--auth-root-authentication-method=normal", "--skip-test-db"));
		if (asRoot) {
			install.add("--user=root");
		}
		run(install);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> server = new ArrayList<String>(Arrays.asList("mariadbd", "--no-defaults",
				"--datadir=" + data, "--port=" + port, "--bind-address=127.0.0.1",
				"--socket=" + new File(dir, "sock"), "--pid-file=" + new File(dir, "pid"),
				"--log-error=" + new File(dir, "err.log"), "--skip-name-resolve"));
		if (asRoot) {
			server.add("--user=root");
		}
		// The caller's options go last, for example a plugin to load.
		server.addAll(Arrays.asList(options));
		process = new ProcessBuilder(server).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
		// Tries a connection every 100 ms, up to 300 times (about 30 s), and gives up early if the
		// process has exited.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive()) {
					break;
				}
				Thread.sleep(100);
			}
		}
		// Before the error is thrown, the process is ended and the directory removed.
		stop();
		throw new IllegalStateException("mariadbd did not start");
	}

	private static void run(List<String> command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(command + ": " + out);
		}
	}

	public MySQLDatabaseConnectionInfo info(String user, String password, String database) {
		MySQLDatabaseConnectionInfo info = new MySQLDatabaseConnectionInfo();
		info.setHostName("127.0.0.1");
		info.setPort(port);
		info.setUserName(user);
		info.setPassword(password);
		info.setDatabaseName(database);
		return info;
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
		run(Arrays.asList("rm", "-rf", dir.getPath()));
	}
}
