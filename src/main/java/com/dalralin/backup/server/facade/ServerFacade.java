/*
 * Static helpers that give the server's upper layers facts about the host and let them read or
 * change its configuration. Storage paths come from the working directory plus every
 * DiskSafePointer's disk safe path, then resolve to NativeDisk volumes. Server, web and API
 * settings live in properties files under GlobalUtil.configDir; saving server settings resizes the
 * task scheduler's generic, policy and restore pools, and saving web or API settings can restart
 * the server held by JettyWrapper. Other methods build info specs for the scheduler, JVM and OS
 * memory, and license state from UIInsulator, and wrap activation failures in ActivationException.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.GlobalUtil;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.JettyWrapper;
import com.dalralin.ServerVersion;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.task.scheduler.TaskScheduler;
import com.dalralin.nat.LinuxVolumeUtil;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.NativeUtil;
import com.dalralin.util.misc.UIInsulator;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class ServerFacade {
	protected static Logger logger = LoggerFactory.getLogger(ServerFacade.class);
	/**
	 * Keys shared by web.properties and api.properties, so the two files differ only in their
	 * values and in the defaults each reader applies.
	 */
	private static final String HTTP_ENABLED_PROPERTY = "http-enabled";
	private static final String HTTP_MAX_CONN_PROPERTY = "http-max-connections";
	private static final String HTTP_PORT_PROPERTY = "http-port";
	
	private static final String SSL_ENABLED_PROPERTY = "ssl-enabled";
	private static final String SSL_PORT_PROPERTY = "ssl-port";
	private static final String KEYSTORE_DIR_PROPERTY = "ssl-keystore";
	private static final String KEYSTORE_PASSWORD_PROPERTY = "ssl-keystore-password";
	private static final String SSL_MAX_CONN_PROPERTY = "ssl-max-connections";

	/**
	 * Fallbacks used when a key is absent from the web config file; the max-connections and
	 * keystore defaults also apply to the API file.
	 */
	private static Integer DEFAULT_HTTP_PORT = 80;
	private static Integer DEFAULT_HTTPS_PORT = 443;
	private static Integer DEFAULT_MAX_CONNECTIONS = 100;
	private static String DEFAULT_SSL_KEYSTORE = "conf/keystore";
	private static String DEFAULT_SSL_KEYSTORE_PASSWORD = "password";
	
	/**
	 * Used only by getAPIServerProperties, in place of the 80 and 443 defaults the web reader
	 * uses.
	 */
	private static final Integer DEFAULT_API_HTTP_PORT = 9080;
	private static final Integer DEFAULT_API_SSL_PORT = 9443;

	
	/**
	 * Must match the text of ServerVersion.SERVER_BUILD_DATE, or getServerInfoSpec throws a
	 * RuntimeException on every call.
	 */
	protected static String SERVER_BUILD_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Searched for as a substring of UIInsulator's activation error message to pick the more
	 * specific no-license error.
	 */
	public static final String NO_LICENSE_MARKER = "No license found for product key";
	
	/**
	 * Each constant is a message key for the i18n Logger or ActivationException, and the
	 * annotation carries its default text.
	 */
	@I18NMessage("Encountered errors shutting down web server")
	public static final String ENCOUNTERED_ERRORS_SHUTTING_DOWN_WEB_SERVER = "Errors.Main.encountered-errors-shutting-down-web-server";
	
	@I18NMessage("Encountered errors restarting web server")
	public static final String ENCOUNTERED_ERRORS_RESTARTING_WEB_SERVER = "Errors.Main.encountered-errors-restarting-web-server";

	@I18NMessage("Could not read native filesystems")
	public static final String COULD_NOT_READ_NATIVE_FILESYSTEMS = "Errors.Main.could-not-read-native-filesystems";
	
	@I18NMessage("Could not read installation directory {0}")
	public static final String COULD_NOT_READ_INSTALL_PATH = "Errors.Main.could-not-read-install-path";

	@I18NMessage("No license found for product key")
	public static final String NO_LICENSE_FOUND_FOR_PRODUCT_KEY = "Errors.Main.no-license-found-for-product-key";
	
	@I18NMessage("Connection to activation server refused")
	public static final String CONNECTION_TO_ACTIVATION_SERVER_REFUSED = "Errors.Main.connection-to-activation-server-refused";

	/**
	 * On Linux the roots come from LinuxVolumeUtil.listRoots as path strings. Elsewhere
	 * File.listRoots supplies them, for example one entry per drive on Windows.
	 */
	@SuppressWarnings("deprecation")
	public static List<File> getRootFilesystems() {
		List<File> roots = new ArrayList<File>();
		if(NativeUtil.isLinux()) {
			for(String path : LinuxVolumeUtil.listRoots()) {
				roots.add(new File(path));
			}
		}else {
			File[]  r = File.listRoots();
			for(File file : r) {
				roots.add(file);
			}			
		}
		return roots;
	}
	
	/**
	 * Same sources as getRootFilesystems, but as strings; on non-Linux hosts each root becomes its
	 * absolute path, and getRootPath matches against these strings.
	 */
	@SuppressWarnings("deprecation")
	public static List<String> getRootFilesystemPaths(){
		List<String> roots = new ArrayList<String>();
		if(NativeUtil.isLinux()) {
			for(String path : LinuxVolumeUtil.listRoots()) {
				roots.add(path);
			}
		}else {
			File[] r = File.listRoots();
			for(File file : r) {
				roots.add(file.getAbsolutePath());
			}
		}
		return roots;		
	}
	
	/**
	 * Returns the filesystem root directory where the path is located
	 */
	public static String getRootPath(String path) {
		String rootPath = null;
		
		// Keeps the longest root that prefixes the path, ignoring case. Example: roots "/" and
		// "/mnt/data" with path "/MNT/data/x" both match, and "/mnt/data" wins as the longer one.
		// Returns null when no root is a prefix.
		List<String> roots = getRootFilesystemPaths();

		for(String root : roots) {
			if(path.toLowerCase().startsWith(root.toLowerCase())) {
				if(rootPath== null || root.length() > rootPath.length()) {
					rootPath = root;
				}
			}
		}
		return rootPath;			
	}
	
	public static Set<String> getStorageDiskPaths() {
		// A set, so a directory shared by the install path and several disk safes appears once.
		Set<String> paths = new HashSet<String>();
		
		// Add install path
		try {
			// The canonical path of the working directory stands for the install location.
			paths.add(new File(".").getCanonicalPath());
		}catch(IOException e) {
			// Failure only drops the install path from the result; the disk safe paths are still
			// collected.
			logger.error(e, COULD_NOT_READ_INSTALL_PATH, new File(".").getAbsolutePath());
		}
		
		// Find paths from disk safe pointers
		int totalPathsLeft = EntityManagerFacade.getPrimaryKeysForPOJO(DiskSafePointer.class).size();
		// Pages through the pointers 25 rows at a time, with offset advanced by rows actually
		// read. Example: 60 pointers are fetched as pages of 25, 25 and 10 at offsets 0, 25 and
		// 50, after which the count reaches zero.
		int blockSize = 25;
		int offset = 0;
	    while(totalPathsLeft > 0) {
	    	List<DiskSafePointer> pointers = EntityManagerFacade.findAllPOJO(DiskSafePointer.class, offset, blockSize);
	    	// If fewer rows exist than were counted, an empty page would otherwise leave the count
	    	// above zero and the loop would never end.
	    	if(pointers.isEmpty()) {
	    		break;
	    	}
	        for (DiskSafePointer pointer : pointers) {
	        	totalPathsLeft--;
	        	offset++;
	        	paths.add(pointer.getFullDiskSafePath());
	        }
	    }
		return paths;
	}
	
	/**
	 * Resolves the volume holding the given path; both native exceptions reach the caller
	 * unchanged.
	 */
	public static NativeDisk getStorageDisk(String path) throws NativeException, VolumeNotFoundException {
		return NativeDisk.getVolume(path);
	}
	
	public static Set<NativeDisk> getStorageDisks() {
		// TreeSet orders the volumes by NativeDisk's natural ordering and drops any volume
		// comparing equal to one already held, such as two paths on the same disk.
		Set<NativeDisk> storageDisks = new TreeSet<NativeDisk>();
		for(String path : getStorageDiskPaths()) {
			try {
				storageDisks.add(NativeDisk.getVolume(path));
			} catch (NativeException e) {
				// Checked failures are rethrown unchecked, so one unresolvable path aborts the
				// whole call and no partial set is returned.
				throw new RuntimeException(e);
			} catch (VolumeNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return storageDisks;
	}
	
	public static String getServerPropertiesFilePath(){
		return GlobalUtil.configDir+"/"+"server.properties";
	}
	
	public static ServerProperties getServerProperties() throws IOException {
		return new ServerProperties(getServerPropertiesFilePath());
	}
	
	/**
	 * The file is written before any pool changes, so a failed save throws IOException and leaves
	 * the pools untouched.
	 */
	public static void setServerProperties(ServerProperties serverPrefs) throws IOException {
		serverPrefs.saveToFile(getServerPropertiesFilePath());
		
		// Resize task execution pools
		TaskScheduler scheduler = TaskSchedulerWrapper.getInstance().getTaskScheduler();
		// Each pool is resized only when its thread count differs from the saved setting.
		if(scheduler.getGenericTaskExecutionPool().getThreadCount() != serverPrefs.getMaxRunningGenericTasks()) {
			scheduler.getGenericTaskExecutionPool().setThreadCount(serverPrefs.getMaxRunningGenericTasks());
		}
		if(scheduler.getPolicyTaskExecutionPool().getThreadCount() != serverPrefs.getMaxRunningPolicyTasks()) {
			scheduler.getPolicyTaskExecutionPool().setThreadCount(serverPrefs.getMaxRunningPolicyTasks());
		}
		if(scheduler.getRestoreTaskExecutionPool().getThreadCount() != serverPrefs.getMaxRunningRestoreTasks()) {
			scheduler.getRestoreTaskExecutionPool().setThreadCount(serverPrefs.getMaxRunningRestoreTasks());
		}
	}
	
	public static String getWebConfigFilePath() {
		return GlobalUtil.configDir+"/"+"web.properties";
	}
	
	public static String getAPIConfigFilePath() {
		return GlobalUtil.configDir+"/"+"api.properties";
	}

	/**
	 * With no config file every key falls back to its default, with HTTP and SSL both enabled. A
	 * non-numeric port or connection value makes Integer.parseInt throw NumberFormatException.
	 */
	public static WebServerProperties getWebServerProperties() throws IOException {
		WebServerProperties props = new WebServerProperties();
		String configFilePath = getWebConfigFilePath();
		File configFile = new File(configFilePath);
		Properties config = new Properties();
		if(configFile.exists()) {
			config.load(new FileInputStream(configFile));
		}
		
		props.setHttpEnabled(Boolean.parseBoolean(config.getProperty(HTTP_ENABLED_PROPERTY, "true")));
		props.setHttpPort(Integer.parseInt(config.getProperty(HTTP_PORT_PROPERTY, DEFAULT_HTTP_PORT.toString())));
		props.setHttpMaxConnections(Integer.parseInt(config.getProperty(HTTP_MAX_CONN_PROPERTY, DEFAULT_MAX_CONNECTIONS.toString())));
		props.setSslEnabled(Boolean.parseBoolean(config.getProperty(SSL_ENABLED_PROPERTY, "true")));
		props.setSslKeystorePath(config.getProperty(KEYSTORE_DIR_PROPERTY, DEFAULT_SSL_KEYSTORE));
		props.setSslKeystorePassword(config.getProperty(KEYSTORE_PASSWORD_PROPERTY, DEFAULT_SSL_KEYSTORE_PASSWORD));
		props.setSslPort(Integer.parseInt(config.getProperty(SSL_PORT_PROPERTY, DEFAULT_HTTPS_PORT.toString())));
		props.setSslMaxConnections(Integer.parseInt(config.getProperty(SSL_MAX_CONN_PROPERTY, DEFAULT_MAX_CONNECTIONS.toString())));
		
				
		return props;

	}
	/**
	 * Writes all eight keys, replacing the whole web.properties file.
	 */
	public static void changeWebServerProperties(WebServerProperties props, boolean shutdownAndRestart) throws IOException {
		Properties config = new Properties();
		config.setProperty(HTTP_ENABLED_PROPERTY, new Boolean(props.isHttpEnabled()).toString());
		config.setProperty(HTTP_PORT_PROPERTY, props.getHttpPort().toString());
		config.setProperty(HTTP_MAX_CONN_PROPERTY, props.getHttpMaxConnections().toString());
		
		config.setProperty(SSL_ENABLED_PROPERTY, new Boolean(props.isSslEnabled()).toString());
		config.setProperty(SSL_PORT_PROPERTY, props.getSslPort().toString());
		config.setProperty(SSL_MAX_CONN_PROPERTY, props.getSslMaxConnections().toString());
		config.setProperty(KEYSTORE_DIR_PROPERTY, props.getSslKeystorePath());
		config.setProperty(KEYSTORE_PASSWORD_PROPERTY, props.getSslKeystorePassword());
		
		String configFilePath = getWebConfigFilePath();
		File configFile = new File(configFilePath);
		config.store(new FileOutputStream(configFile), "");

		// Restart runs only after the file is stored, so the restarted server can read the new
		// settings.
		if(shutdownAndRestart) {
			try {
				JettyWrapper.getInstance().shutdown();
			} catch (ShutdownException e) {
				logger.error(e, ENCOUNTERED_ERRORS_SHUTTING_DOWN_WEB_SERVER);
				// If shutdown fails, start is skipped and the method returns normally; errors here
				// are logged, not thrown.
				return;
			}	
			try {
				JettyWrapper.getInstance().start();
			} catch (StartupException e) {
				logger.error(e, ENCOUNTERED_ERRORS_RESTARTING_WEB_SERVER);
			}			
		}
	}
	
	/**
	 * Same parsing as getWebServerProperties, but with ports 9080 and 9443 as defaults and no
	 * keystore password read.
	 */
	public static APIServerProperties getAPIServerProperties() throws IOException {
		APIServerProperties props = new APIServerProperties();
		String configFilePath = getAPIConfigFilePath();
		File configFile = new File(configFilePath);
		Properties config = new Properties();
		if(configFile.exists()) {
			config.load(new FileInputStream(configFile));
		}
		
		props.setHttpEnabled(Boolean.parseBoolean(config.getProperty(HTTP_ENABLED_PROPERTY, "true")));
		props.setHttpPort(Integer.parseInt(config.getProperty(HTTP_PORT_PROPERTY, DEFAULT_API_HTTP_PORT.toString())));
		props.setHttpMaxConnections(Integer.parseInt(config.getProperty(HTTP_MAX_CONN_PROPERTY, DEFAULT_MAX_CONNECTIONS.toString())));
		props.setSslEnabled(Boolean.parseBoolean(config.getProperty(SSL_ENABLED_PROPERTY, "true")));
		props.setSslKeystorePath(config.getProperty(KEYSTORE_DIR_PROPERTY, DEFAULT_SSL_KEYSTORE));
		props.setSslPort(Integer.parseInt(config.getProperty(SSL_PORT_PROPERTY, DEFAULT_API_SSL_PORT.toString())));
		props.setSslMaxConnections(Integer.parseInt(config.getProperty(SSL_MAX_CONN_PROPERTY, DEFAULT_MAX_CONNECTIONS.toString())));
		
				
		return props;

	}
	/**
	 * Writes seven keys to api.properties, leaving out the keystore password, and restarts through
	 * the same JettyWrapper instance as the web settings do.
	 */
	public static void changeAPIServerProperties(APIServerProperties props, boolean shutdownAndRestart) throws IOException {
		Properties config = new Properties();
		config.setProperty(HTTP_ENABLED_PROPERTY, new Boolean(props.isHttpEnabled()).toString());
		config.setProperty(HTTP_PORT_PROPERTY, props.getHttpPort().toString());
		config.setProperty(HTTP_MAX_CONN_PROPERTY, props.getHttpMaxConnections().toString());
		
		config.setProperty(SSL_ENABLED_PROPERTY, new Boolean(props.isSslEnabled()).toString());
		config.setProperty(SSL_PORT_PROPERTY, props.getSslPort().toString());
		config.setProperty(SSL_MAX_CONN_PROPERTY, props.getSslMaxConnections().toString());
		config.setProperty(KEYSTORE_DIR_PROPERTY, props.getSslKeystorePath());
		
		String configFilePath = getAPIConfigFilePath();
		File configFile = new File(configFilePath);
		config.store(new FileOutputStream(configFile), "");

		if(shutdownAndRestart) {
			try {
				JettyWrapper.getInstance().shutdown();
			} catch (ShutdownException e) {
				logger.error(e, ENCOUNTERED_ERRORS_SHUTTING_DOWN_WEB_SERVER);
				// As for the web settings, a failed shutdown skips the start and is only logged.
				return;
			}	
			try {
				JettyWrapper.getInstance().start();
			} catch (StartupException e) {
				logger.error(e, ENCOUNTERED_ERRORS_RESTARTING_WEB_SERVER);
			}			
		}
	}
	public static boolean pathExistsOnServer(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Throws IllegalArgumentException rather than returning false when the path is missing, so
	 * callers should check pathExistsOnServer first.
	 */
	public static boolean isPathDirectory(String path) {
		File file = new File(path);		
		if(file.exists()) {
			return file.isDirectory();
		}else {
			throw new IllegalArgumentException("Path does not exist - "+path);
		}
	}
	
	/**
	 * True only for an existing directory with no entries; a regular file or a missing path throws
	 * IllegalArgumentException.
	 */
	public static boolean isDirectoryEmpty(String path) {
		File file = new File(path);
		if(file.exists()) {
			if(file.isDirectory()) {
				String[] filenames = file.list();
				if(filenames.length == 0) {
					return true;
				}
			}else {
				throw new IllegalArgumentException("Path is not a directory - "+path);				
			}
		}else {
			throw new IllegalArgumentException("Path does not exist - "+path);
		}
		return false;
	}

	/**
	 * Wraps each of the scheduler's three pools in its own TaskExecutionPoolInfoSpec.
	 */
	public static TaskSchedulerInfoSpec getTaskSchedulerInfoSpec() {
		TaskScheduler scheduler = TaskSchedulerWrapper.getInstance().getTaskScheduler();
		TaskSchedulerInfoSpec info = new TaskSchedulerInfoSpec();
		info.setGenericPool(new TaskExecutionPoolInfoSpec(scheduler.getGenericTaskExecutionPool()));
		info.setPolicyPool(new TaskExecutionPoolInfoSpec(scheduler.getPolicyTaskExecutionPool()));
		info.setRestorePool(new TaskExecutionPoolInfoSpec(scheduler.getRestoreTaskExecutionPool()));
		return info;

	}
	
	public static ServerInfoSpec getServerInfoSpec() {
		ServerInfoSpec i = new ServerInfoSpec();
		i.setServerVersion(ServerVersion.SERVER_LONG_VERSION_STR);
		// A new SimpleDateFormat per call, since that class keeps parsing state.
		SimpleDateFormat sdf = new SimpleDateFormat(SERVER_BUILD_DATE_FORMAT);
		try {
			i.setServerBuildDate(sdf.parse(ServerVersion.SERVER_BUILD_DATE));
		} catch (ParseException e) {
			throw new RuntimeException("ServerVersion.SERVER_BUILD_DATE format has changed!", e);	
		}

		i.setOsName(System.getProperty("os.name"));
		i.setOsArchitecture(System.getProperty("os.arch"));
		i.setOsVersion(System.getProperty("os.version"));
		
		Runtime runtime = Runtime.getRuntime();
		i.setMaxConfiguredHeap(runtime.maxMemory());
		i.setAvailableProcessors(runtime.availableProcessors());
		
		// Heap and non-heap usage are copied field by field; per MemoryUsage, a max of -1 means no
		// limit is defined.
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
		MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage() ;
		
		MemorySpec heapSpec = new MemorySpec();
		heapSpec.setInit(heapMemoryUsage.getInit());
		heapSpec.setMax(heapMemoryUsage.getMax());
		heapSpec.setCommitted(heapMemoryUsage.getCommitted());
		heapSpec.setUsed(heapMemoryUsage.getUsed());		
		i.setHeap(heapSpec);
		
		MemorySpec nonHeapSpec = new MemorySpec();
		nonHeapSpec.setInit(nonHeapMemoryUsage.getInit());
		nonHeapSpec.setMax(nonHeapMemoryUsage.getMax());
		nonHeapSpec.setCommitted(nonHeapMemoryUsage.getCommitted());
		nonHeapSpec.setUsed(nonHeapMemoryUsage.getUsed());
		i.setNonHeap(nonHeapSpec);

		// The cast to the com.sun.management interface gives access to physical memory sizes that
		// the standard java.lang.management interface does not expose.
		OperatingSystemMXBean osMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		i.setFreePhysicalMemorySize(osMXBean.getFreePhysicalMemorySize());
		i.setTotalPhysicalMemorySize(osMXBean.getTotalPhysicalMemorySize());
		return i;
		
	}
	
	public static LicenseInfoSpec getLicenseInfoSpec() {
		LicenseInfoSpec spec = new LicenseInfoSpec();
		spec.setTrial(UIInsulator.getInstance().isTrial());	
		spec.setTimeLimited(UIInsulator.getInstance().isTimeLimited());
		spec.setTimeLimitReportEnabled(UIInsulator.getInstance().isTimeLimitReportEnabled());
		// A time-limited license reports its time limit as the expiry; otherwise the expiry is
		// reported only when time-limit reporting is on, and in any other case the date stays
		// unset.
		if(spec.getTimeLimited()) {
			spec.setExpireDate(UIInsulator.getInstance().getTimeLimit());
		}else if (UIInsulator.getInstance().isTimeLimitReportEnabled()){
			spec.setExpireDate(UIInsulator.getInstance().getExpiry());
		}

		spec.setValid(UIInsulator.getInstance().isValid());			
		spec.setPooledLicense(UIInsulator.getInstance().isPooledLicense());
		
		spec.setStandardEdition(UIInsulator.getInstance().isStandardEdition());
		spec.setAdvancedEdition(UIInsulator.getInstance().isAdvancedEdition());
		spec.setEnterpriseEdition(UIInsulator.getInstance().isEnterpriseEdition());
		
		// Trial installs never expose a license key.
		if(!spec.getTrial()) {
			spec.setLicenseKey(UIInsulator.getInstance().getLicenseKey());
		}
		
		// Licensed limits come from UIInsulator while current usage comes from the stored agent
		// and MySQL counts, so callers can compare the two.
		spec.setLicenseAgentCount(UIInsulator.getInstance().getLicenseAgentCount());
		spec.setLicenseMySqlBackupCount(UIInsulator.getInstance().getLicenseMySqlBackupCount());
		spec.setCurrentAgentCount(EntityManagerFacade.getAgentCount());
		spec.setCurrentMySqlCount(EntityManagerFacade.getMySqlCount());
		return spec;
	}
	
	/**
	 * Online activation against the server product code. On failure the activation error message
	 * picks the error: the no-license marker gives NO_LICENSE_FOUND_FOR_PRODUCT_KEY, any text
	 * containing "refuse" gives CONNECTION_TO_ACTIVATION_SERVER_REFUSED, and a null, empty or
	 * other message gives a plain ActivationException.
	 */
	public static void activateProduct(String productKey, String licenseName) throws ActivationException{
		long productId = UIInsulator.getInstance().getServerProductCode();
		try {
			UIInsulator.getInstance().runActivation(productKey, licenseName, productId);
		} catch (ServerException e) {
			String activationMessage = UIInsulator.getInstance().getActivationErrorMessage();
			if(activationMessage != null && ( activationMessage.length() != 0)) {
				// The marker is checked first, so a message containing both texts reports no
				// license.
				if ( activationMessage.indexOf(ServerFacade.NO_LICENSE_MARKER) > -1) {
					throw new ActivationException(e, ServerFacade.NO_LICENSE_FOUND_FOR_PRODUCT_KEY);
				}else if (activationMessage.indexOf("refuse") > -1) {
					throw new ActivationException(e, ServerFacade.CONNECTION_TO_ACTIVATION_SERVER_REFUSED);
				}
			}
			
			throw new ActivationException(e);
		}
	}
	
	/**
	 * Activation from license data supplied as bytes; only UIInsulatorException is wrapped, and
	 * other exceptions pass through.
	 */
	public static void activateProduct(byte[] licenseData) throws ActivationException {
		try {
			UIInsulator.getInstance().manualActivation(licenseData);
		} catch (UIInsulator.UIInsulatorException e) {
			throw new ActivationException(e);
		}
	}
	
	
	/**
	 * Any exception, checked or not, is wrapped in ActivationException.
	 */
	public static String getEncodedActivationString(String productKey, String licenseName) throws ActivationException {
		
		try {
			return UIInsulator.getInstance().getEncodedString(productKey, licenseName);
		}catch (Exception e) {
			throw new ActivationException(e);
		}
		
	}
	
	/**
	 * Address of the name the local host resolves to; a lookup failure is rethrown unchecked.
	 */
	public static String getLocalHostIP(){
		try{
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public static String getConfigPath() {
		return GlobalUtil.configDir;
	}

	/**
	 * Directory for database drivers, kept inside the config directory.
	 */
	public static String getDatabaseDriversPath() {
		return GlobalUtil.configDir + "/" + "database-drivers";		
	}
}
