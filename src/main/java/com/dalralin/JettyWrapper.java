/*
 * Runs an embedded Jetty server as a lazily created singleton whose start and shutdown are
 * synchronized and skipped by the started flag when there is nothing to do. start builds a bounded
 * thread pool, adds a plain HTTP connector, an SSL connector or both from the properties returned
 * by ServerFacade, and rejects a setup with neither. It then installs a handler collection and one
 * of two deployers, chosen by ServerConstants.WEB_HOT_DEPLOY_ENABLED, before starting the server.
 * shutdown stops and destroys the server, then deletes every subdirectory of the webapps directory
 * under web.home.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.WebServerProperties;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.deployer.ContextDeployer;
import org.mortbay.jetty.deployer.WebAppDeployer;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.RequestLogHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.thread.BoundedThreadPool;

public class JettyWrapper implements Wrapper {
	private static JettyWrapper instance = null;
	private static final String NAME = "Web Server Service";

	/**
	 * Configuration classes
	 */
	private static final String[] CONFIGURATION_CLASSES =
			{"org.mortbay.jetty.webapp.WebInfConfiguration", "org.mortbay.jetty.plus.webapp.EnvConfiguration",
					"org.mortbay.jetty.plus.webapp.Configuration", "org.mortbay.jetty.webapp.JettyWebXmlConfiguration",
					"org.mortbay.jetty.webapp.TagLibConfiguration"};

	/**
	 * Excluded SSL Ciphers
	 */
	private static final String[] EXCLUDED_SSL_CIPHERS =
			{"SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
					"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
					"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",};

	@I18NMessage("Could not Web Server Service")
	public static final String COULD_NOT_TERMINATE_JETTY = "Errors.Main.could-not-terminate-jetty";

	@I18NMessage("Could not spawn Web Server Service")
	public static final String COULD_NOT_SPAWN_JETTY = "Errors.Main.could-not-spawn-jetty";

	@I18NMessage("At least one web protocol must be enabled in jetty.properties")
	public static final String AT_LEAST_ONE_WEB_PROTOCOL_MUST_BE_ENABLED =
			"Errors.Main.at-least-one-web-protocol-must-be-enabeld";

	@I18NMessage("Could not remove temporary directory - {0}")
	public static final String COULD_NOT_REMOVE_TEMP_DIRECTORY = "Errors.Main.could-not-remove-temp-directory";

	@I18NMessage("Could not identify webapps directory")
	public static final String COULD_NOT_IDENTIFY_WEBAPPS_DIRECTORY =
			"Errors.Main.could-not-identify-webapps-directory";

	// The path of the Jetty Configuration File
	private String configFilePath = "./jetty.properties";
	/**
	 * Set to true only after server.start returns, and back to false only after cleanup succeeds,
	 * so a failed start leaves it false.
	 */
	private Boolean started = false;
	private Server server = null;

	private static String CONTEXTS_PATH = "/contexts";
	private static String WEBAPPS_PATH = "/webapps";

	/**
	 * Upper bound on pool threads shared by all connectors.
	 */
	private static final Integer THREAD_POOL_SIZE = 100;
	/**
	 * Jetty reads this in milliseconds, so idle connections close after 30 seconds.
	 */
	private static final Integer MAX_IDLE_TIME = 30000;

	private JettyWrapper() {
	}

	/**
	 * Synchronized so that concurrent first callers cannot create two instances.
	 */
	public static synchronized JettyWrapper getInstance() {
		if (instance == null) {
			instance = new JettyWrapper();
		}
		return instance;
	}

	public String getName() {
		return NAME;
	}

	public synchronized void shutdown() throws ShutdownException {
		if (!started) {
			return;
		}
		try {
			server.stop();
			server.destroy();
			removeTempDirs();
			// Reached only if removeTempDirs succeeds; if cleanup throws, the flag stays true.
			setStarted(false);
		} catch (Exception e) {
			throw new ShutdownException(e, COULD_NOT_TERMINATE_JETTY);
		}
	}

	protected void removeTempDirs() throws ShutdownException {
		// The web.home system property defaults to the working directory, so with it unset this
		// resolves to "./webapps".
		String webappsDir = System.getProperty("web.home", ".") + WEBAPPS_PATH;
		// Remove the directories inside the webapps dir
		File webappsDirectory = new File(webappsDir);
		// A missing webapps path, or one that is a plain file, aborts cleanup with an error.
		if (!(webappsDirectory.exists() && webappsDirectory.isDirectory())) {
			throw new ShutdownException(COULD_NOT_IDENTIFY_WEBAPPS_DIRECTORY);
		}
		String[] files = webappsDirectory.list();
		File child;
		for (String childName : files) {
			child = new File(webappsDirectory, childName);
			// Only subdirectories are removed; plain files directly in webapps are left.
			if (child.isDirectory()) {
				deleteDir(child);
			}
		}
	}

	/**
	 * Depth-first: children are removed before their parent, because File.delete fails on a
	 * non-empty directory. A path that does not exist is ignored, and the first failed delete
	 * throws with that path.
	 */
	private static void deleteDir(File dir) throws ShutdownException {
		if (dir.exists()) {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				File child;
				for (String childName : children) {
					child = new File(dir, childName);
					deleteDir(child);
				}
			}
			if (!dir.delete()) {
				throw new ShutdownException(COULD_NOT_REMOVE_TEMP_DIRECTORY, dir.toString());
			}
		}
	}

	public synchronized void start() throws StartupException {
		if (started) {
			return;
		}
		try {
			String webHome = System.getProperty("web.home", ".");
			server = new Server();

			WebServerProperties webServerProperties = ServerFacade.getWebServerProperties();

			BoundedThreadPool pool = new BoundedThreadPool();
			pool.setMaxThreads(THREAD_POOL_SIZE);
			server.setThreadPool(pool);

			if (webServerProperties.isHttpEnabled()) {
				SelectChannelConnector connector = new SelectChannelConnector();
				connector.setPort(webServerProperties.getHttpPort());
				connector.setMaxIdleTime(MAX_IDLE_TIME);
				// The configured maximum connection count becomes the accept backlog, not a limit
				// on open connections.
				connector.setAcceptQueueSize(webServerProperties.getHttpMaxConnections());
				server.addConnector(connector);
			}

			if (webServerProperties.isSslEnabled()) {
				// Initialize a secure connector
				SslSocketConnector connector = new SslSocketConnector();
				connector.setPort(webServerProperties.getSslPort());
				connector.setMaxIdleTime(MAX_IDLE_TIME);
				// One keystore file and one password serve as keystore, key password and
				// truststore alike.
				connector.setKeystore(webServerProperties.getSslKeystorePath());
				connector.setPassword(webServerProperties.getSslKeystorePassword());
				connector.setKeyPassword(webServerProperties.getSslKeystorePassword());
				connector.setTruststore(webServerProperties.getSslKeystorePath());
				connector.setTrustPassword(webServerProperties.getSslKeystorePassword());
				connector.setAcceptQueueSize(webServerProperties.getSslMaxConnections());
				// Drops the listed DES and export-grade suites from those the connector will
				// negotiate.
				connector.setExcludeCipherSuites(EXCLUDED_SSL_CIPHERS);
				server.addConnector(connector);
			}

			// Runs after both optional blocks, so it fails only when HTTP and SSL are both
			// disabled; the catch below rewraps this error as COULD_NOT_SPAWN_JETTY.
			if ((server.getConnectors() == null) || (server.getConnectors().length == 0)) {
				throw new StartupException(AT_LEAST_ONE_WEB_PROTOCOL_MUST_BE_ENABLED);
			}

			// Lets setup our context handlers
			ContextHandlerCollection collection = new ContextHandlerCollection();
			// Added before the request log handler, so it comes first in the collection.
			collection.addHandler(new DefaultHandler());
			collection.addHandler(new RequestLogHandler());
			server.setHandler(collection);

			// If hot deploy is not enabled
			if (!ServerConstants.WEB_HOT_DEPLOY_ENABLED) {
				String webappsDir = webHome + WEBAPPS_PATH;
				WebAppDeployer deployer = new WebAppDeployer();
				deployer.setWebAppDir(webappsDir);
				// False means classes inside a web application load before those of the parent
				// loader.
				deployer.setParentLoaderPriority(false);
				deployer.setExtract(true);
				deployer.setAllowDuplicates(false);
				deployer.setConfigurationClasses(CONFIGURATION_CLASSES);
				deployer.setContexts(collection);
				// Registered as a lifecycle so the deployer starts along with the server.
				server.addLifeCycle(deployer);
			} else {
				String contextsDir = webHome + CONTEXTS_PATH;
				ContextDeployer deployer = new ContextDeployer();
				deployer.setConfigurationDir(contextsDir);
				// Jetty's scan interval is in seconds, so the contexts directory is rescanned
				// every second.
				deployer.setScanInterval(1);
				deployer.setContexts(collection);
				server.addLifeCycle(deployer);
			}

			// If this throws, started stays false, and the next start call builds a fresh Server.
			server.start();
			setStarted(true);
		} catch (Exception e) {
			throw new StartupException(e, COULD_NOT_SPAWN_JETTY);
		}
	}

	public Boolean isStarted() {
		return started;
	}

	private void setStarted(Boolean started) {
		this.started = started;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}
}
