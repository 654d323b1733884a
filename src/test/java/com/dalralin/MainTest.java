/*
 * Runs Main inside the test JVM against a temporary folder that holds conf, log and webapps
 * directories, which directories() points Main at once through system properties and
 * GlobalUtil.configDir. Each test calls start(), which sets a new data directory and log file
 * name, starts Main as a thread and polls that log until it shows how the start ended. After each
 * test, stop() interrupts Main and then uses reflection to shut down the wrappers in Main's static
 * list and empty it, along with the event queue map, so the next start in the same JVM begins
 * empty. The static conf, log, run counter and current Main are shared by every test.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.WebServerProperties;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.velocity.VelocityUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Main started in this JVM on a temporary config, data and log directory.
 * The class has a JVM of its own (surefire's reuseForks=false); its tests
 * start Main one after another in it.
 */
public class MainTest {

	/**
	 * Log text that start() takes as a finished, successful start.
	 */
	private static final String STARTED = "CDP Server 3.7.8 build 12313 Started";
	/**
	 * Log text Main writes when the database has no users; the fresh-database test expects Main to
	 * end after it.
	 */
	private static final String NO_USERS = "Could not find any users";

	/**
	 * A class rule, so one folder outlives all tests; the system properties set in directories()
	 * keep pointing into it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File conf, log;
	/**
	 * Counts starts so each one logs to a file of its own: run1.log, run2.log and so on.
	 */
	private static int runs;
	private static Main main;

	@BeforeClass
	public static void directories() throws Exception {
		conf = tmp.newFolder("conf");
		log = tmp.newFolder("log");
		tmp.newFolder("webapps");
		// The sources are read from a conf directory relative to the working directory; Files.copy
		// throws if either is missing or the target already exists.
		for (String name : new String[] { "log4j.properties", "global-includes.vm" }) {
			Files.copy(Paths.get("conf", name), new File(conf, name).toPath());
		}
		// Jetty gets a port that was free a moment ago and has SSL off, so no keystore is needed
		// for the first starts.
		write(new File(conf, "web.properties"), "http-port=" + freePort() + "\nssl-enabled=false\n");
		System.setProperty("config.dir", conf.getPath());
		System.setProperty("log.dir", log.getPath());
		System.setProperty("web.home", tmp.getRoot().getPath());
		System.setProperty("velocity.dir", conf.getPath());
		// GlobalUtil.configDir is a static field, so it is set directly as well as through the
		// system property.
		GlobalUtil.configDir = conf.getPath();
	}

	@After
	public void stop() throws Exception {
		// Main is null when a test never started it, as in velocityRendersATemplate.
		if (main != null) {
			main.interrupt();
			// join returns after 30 seconds even if Main is still alive; the wrappers are shut
			// down either way.
			main.join(30000);
			main = null;
		}
		// Runs even when no Main was started, and a second call finds an empty list and does
		// nothing.
		stopWrappers();
	}

	/** shuts down what Main started, as Main's shutdown hook does, and empties Main's static list of them */
	@SuppressWarnings("unchecked")
	private static void stopWrappers() throws Exception {
		// Main keeps the wrappers in a private static list, reachable here only through
		// reflection.
		Field f = Main.class.getDeclaredField("wrappers");
		f.setAccessible(true);
		List<Wrapper> wrappers = (List<Wrapper>) f.get(null);
		List<Wrapper> all = new ArrayList<Wrapper>(wrappers);
		// A reversed copy shuts wrappers down in the opposite order to the list, and iterating a
		// copy keeps the loop apart from the clear() below.
		Collections.reverse(all);
		for (Wrapper w : all) {
			if (w.isStarted()) {
				w.shutdown();
			}
		}
		// Emptied so the next Main fills the list again instead of adding to the wrappers of the
		// last run.
		wrappers.clear();
		// the event queues keep the session of the stopped broker
		Field q = com.dalralin.backup.server.event.EventQueues.class.getDeclaredField("QUEUES");
		q.setAccessible(true);
		((Map<?, ?>) q.get(null)).clear();
	}

	/** starts Main on the data directory and waits for the log to say how the start ended */
	private static String start(File data) throws Exception {
		// The pre-increment makes the first run's log run1.log.
		String logFile = "run" + (++runs) + ".log";
		// Both properties are set before Main is built, and every start gets a new log file name,
		// so text from an earlier run can't end this wait.
		System.setProperty("data.dir", data.getPath());
		System.setProperty("log.file", logFile);
		main = new Main(new String[0]);
		// Main is a Thread: started here, then polled with isAlive and stopped in stop() with
		// interrupt and join.
		main.start();
		File file = new File(log, logFile);
		// 1200 polls of 100 ms give Main about two minutes before the AssertionError.
		for (int i = 0; i < 1200; i++) {
			// The log may not exist yet in the first polls, which then read as empty text; after
			// that, the whole file is read again on each poll.
			String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
			// Returns the log on success, on the no-users message, or once Main has died; i > 0
			// lets one sleep pass before a dead thread counts, and callers assert which case it
			// was.
			if (text.contains(STARTED) || text.contains(NO_USERS) || (i > 0 && !main.isAlive())) {
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Main did not finish starting");
	}

	private static File dataWithAdmin() throws Exception {
		// An adminreset.properties file with admin credentials, which the first test shows Main
		// consumes and deletes at start.
		write(new File(conf, "adminreset.properties"), "username=admin\npassword=secret\n");
		// A new empty data folder, so the database is created from scratch.
		return tmp.newFolder();
	}

	@Test
	public void startsEveryServiceAndReopensItsDatabase() throws Exception {
		File data = dataWithAdmin();
		String text = start(data);
		assertTrue(text, text.contains(STARTED));
		// A fresh data directory shows up in the log as database creation.
		assertTrue(text.contains("Creating database"));
		// Each wrapper must report started; its name is the failure message.
		for (Wrapper w : new Wrapper[] { DerbyWrapper.getInstance(), HibernateWrapper.getInstance(), EventServiceWrapper.getInstance(),
				ServiceWrapper.getInstance(), DiskSafeWrapper.getInstance(), StorageCacheWrapper.getInstance(),
				TaskSchedulerWrapper.getInstance(), JettyWrapper.getInstance(), VelocityWrapper.getInstance() }) {
			assertTrue(w.getName(), w.isStarted());
		}
		assertFalse(new File(conf, "adminreset.properties").exists());
		// The first start leaves an r1backup directory in the data folder.
		assertTrue(new File(data, "r1backup").isDirectory());

		// Called directly; the @After call that follows finds main null and an empty wrapper list.
		stop();
		text = start(data);
		assertTrue(text, text.contains(STARTED));
		// The same data folder now opens the existing embedded database instead of creating one.
		assertTrue(text.contains("Starting embedded database"));
		List<User> users = EntityManagerFacade.findAll(User.class);
		// Exactly one user, the admin from the reset file; the second start had no reset file to
		// read.
		assertEquals(1, users.size());
		assertEquals("admin", users.get(0).getUsername());
	}

	@Test
	public void freshDatabaseWithoutAdminResetFileEndsWithNoUsers() throws Exception {
		// delete() just returns false when an earlier test's start already removed the file.
		new File(conf, "adminreset.properties").delete();
		String text = start(tmp.newFolder());
		assertTrue(text, text.contains(NO_USERS));
		assertFalse(text.contains(STARTED));
		// Main ends by itself after the no-users message; the join waits up to 30 seconds for
		// that.
		main.join(30000);
		assertFalse(main.isAlive());
	}

	@Test
	public void serverFacadeChangesServerAndWebProperties() throws Exception {
		assertTrue(start(dataWithAdmin()).contains(STARTED));

		ServerProperties server = ServerFacade.getServerProperties();
		// 4 is the value the fresh server reports before any change.
		assertEquals(Integer.valueOf(4), server.getMaxRunningPolicyTasks());
		server.setMaxRunningPolicyTasks(2);
		ServerFacade.setServerProperties(server);
		assertEquals(Integer.valueOf(2), ServerFacade.getServerProperties().getMaxRunningPolicyTasks());
		// The new limit reaches the running scheduler's policy task pool, not just the stored
		// properties.
		assertEquals(2, TaskSchedulerWrapper.getInstance().getTaskScheduler().getPolicyTaskExecutionPool().getThreadCount());

		WebServerProperties web = ServerFacade.getWebServerProperties();
		// Any HTTP status, here 404 for the root path, shows Jetty answering on the configured
		// port.
		assertEquals(404, httpStatus(web.getHttpPort()));
		int port = freePort();
		web.setHttpPort(port);
		ServerFacade.changeWebServerProperties(web, true);
		// After the change Jetty must be started again and answering on the new port.
		assertEquals(Integer.valueOf(port), ServerFacade.getWebServerProperties().getHttpPort());
		assertTrue(JettyWrapper.getInstance().isStarted());
		assertEquals(404, httpStatus(port));

		// SSL on a keystore of its own password, set in web.properties
		File keystore = new File(conf, "keystore");
		// keytool from the running JDK makes a JKS keystore whose store and key passwords both
		// match the one written to web.properties below.
		SystemTools.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
				"-storetype", "JKS", "-storepass", "changed", "-keypass", "changed", "-alias", "jetty", "-keyalg", "RSA",
				"-dname", "CN=localhost");
		int sslPort = freePort();
		write(new File(conf, "web.properties"), "http-port=" + port + "\nssl-enabled=true\nssl-port=" + sslPort
				+ "\nssl-keystore=" + keystore + "\nssl-keystore-password=changed\n");
		// Reads web.properties back from disk and applies it, turning SSL on.
		ServerFacade.changeWebServerProperties(ServerFacade.getWebServerProperties(), true);
		assertTrue(JettyWrapper.getInstance().isStarted());
		// Connecting proves something listens on the SSL port; a refused connection throws and
		// fails the test.
		new Socket("localhost", sslPort).close();
	}

	@Test
	public void velocityRendersATemplate() throws Exception {
		// The expected output below shows $velocityCount counting from 0.
		write(new File(conf, "hello.vm"), "#foreach($n in $names)$velocityCount:$n #end");
		// Velocity is started without Main; velocity.dir points at conf, where hello.vm was just
		// written.
		VelocityWrapper.getInstance().start();
		VelocityUtil velocity = new VelocityUtil("hello.vm");
		velocity.getCtx().put("names", new String[] { "a", "b" });
		assertEquals("0:a 1:b ", velocity.mergeTemplate());
	}

	private static int httpStatus(int port) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		try {
			// getResponseCode returns 4xx and 5xx statuses instead of throwing, so a 404 comes
			// back as a number.
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, and the socket is closed at once so a server can
		// bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static void write(File file, String text) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}
}
