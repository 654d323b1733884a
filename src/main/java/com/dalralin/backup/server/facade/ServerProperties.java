/*
 * Holds the server's settings (quotas, limits on running tasks, task history size, allowed source
 * address, SMTP settings, API and template-cache flags, disk safe heap and startup options) and
 * converts them to and from a java.util.Properties file. Loading fills every field, taking a
 * built-in default for any absent key, or for all keys when the file does not exist. Saving writes
 * only the non-null fields, so a loaded instance writes every key while a fresh no-argument
 * instance writes almost none. Between those two steps the getters and setters read and change the
 * fields directly.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.blockstore.SqliteBlockStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

public class ServerProperties implements Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * Fields are wrapper types so that null can mean unset, which saveToFile treats as leaving the
	 * key out; velocityCacheEnabled is a primitive and so is always written.
	 */
	protected Integer softQuota;
	protected Integer hardQuota;
	protected Integer maxRunningGenericTasks;
	protected Integer maxRunningPolicyTasks;
	protected Integer maxRunningRestoreTasks;
	protected Integer taskHistoryLimit;
	protected String serverAllowIP;
	protected String smtpHost;
	protected String smtpDefaultReturnAddress;
	protected Boolean apiEnabled;
	protected boolean velocityCacheEnabled;
	protected String velocityDefaultOutputEncoding;
	protected Integer diskSafeSoftHeapLimit;
	protected Boolean closeAllDiskSafesOnStartUp;
	
	/**
	 * Key names in the property file; renaming one makes a value saved under the old name be
	 * ignored on the next load and replaced by its default.
	 */
	protected static final String SOFT_QUOTA = "soft-quota";
	protected static final String HARD_QUOTA = "hard-quota";
	protected static final String TASK_HISTORY_LIMIT = "task-history-limit";
	protected static final String SERVER_ALLOW_IP = "source.ip";
	protected static final String SMTP_HOST = "smtp-host";
	protected static final String SMTP_DEFAULT_RETURN_ADDRESS = "smtp-default-return-address";	
	protected static final String API_ENABLED = "api-enabled";	
	protected static final String VELOCITY_CACHE_ENABLED = "velocity-cache-enabled";
	protected static final String VELOCITY_DEFAULT_OUTPUT_ENCODING = "velocity-default-output-encoding";
	protected static final String MAX_RUNNING_TASKS = "max-running-tasks";
	protected static final String MAX_RUNNING_POLICY_TASKS = "max-running-policy-tasks";
	protected static final String MAX_RUNNING_RESTORE_TASKS = "max-running-restore-tasks";
	protected static final String DISK_SAFE_SOFT_HEAP_LIMIT = "disk-safe-soft-heap-limit";
	protected static final String CLOSE_ALL_DISK_SAFES_ON_START_UP = "close-all-disk-safes-on-start-up";
	/**
	 * Fallbacks used by loadFromFile. All three task-limit keys fall back to
	 * DEFAULT_MAX_RUNNING_TASKS, so with no file each limit is 4. The cache flag is kept as text
	 * because it passes through Boolean.parseBoolean, giving true.
	 */
	protected static final Integer DEFAULT_SOFT_QUOTA = 20;
	protected static final Integer DEFAULT_HARD_QUOTA = 10;
	protected static final Integer DEFAULT_TASK_HISTORY_LIMIT = 100;
	protected static final Integer DEFAULT_MAX_RUNNING_TASKS = 4;
	protected static final String DEFAULT_SERVER_ALLOW_IP= "0.0.0.0";
	protected static final String DEFAULT_SMTP_HOST = "";
	protected static final String DEFAULT_SMTP_DEFAULT_RETURN_ADDRESS= "";	
	protected static final Boolean DEFAULT_API_ENABLED= false;
	protected static final String DEFAULT_VELOCITY_CACHE_ENABLED= "true";
	protected static final String DEFAULT_VELOCITY_OUTPUT_ENCODING= "ISO-8859-1";
	protected static final Boolean DEFAULT_CLOSE_ALL_DISK_SAFES_ON_START_UP= false;
	
	/**
	 * Leaves every wrapper field null and velocityCacheEnabled false until loadFromFile or the
	 * setters fill them.
	 */
	public ServerProperties() {
		
	}
	
	public ServerProperties(String filePath) throws IOException {
		this(new File(filePath));
	}
	
	/**
	 * Reads the file at once; a file that does not exist is not an error and yields all defaults.
	 */
	public ServerProperties(File propertyFile) throws IOException {
		this();
		this.loadFromFile(propertyFile);
	}
	
	public void loadFromFile(String filePath) throws IOException {
		this.loadFromFile(new File(filePath));
	}
	
	public void loadFromFile(File propertyFile) throws IOException {
		Properties properties = new Properties();
		// When the file is absent the Properties stay empty, so each getProperty below returns its
		// default instead of failing.
		if (propertyFile.exists()) {
			FileInputStream in = new FileInputStream(propertyFile);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		
		// Each key is read with its default as fallback; for example, a file holding only
		// hard-quota=5 gives hardQuota 5, softQuota 20 and every running-task limit 4. A present
		// but non-numeric value makes Integer.parseInt throw NumberFormatException, leaving the
		// fields before it updated and those after it unchanged.
		this.softQuota = Integer.parseInt(properties.getProperty(SOFT_QUOTA, DEFAULT_SOFT_QUOTA.toString()));
		this.hardQuota = Integer.parseInt(properties.getProperty(HARD_QUOTA, DEFAULT_HARD_QUOTA.toString()));
		this.maxRunningGenericTasks = Integer.parseInt(properties.getProperty(MAX_RUNNING_TASKS, DEFAULT_MAX_RUNNING_TASKS.toString()));
		this.maxRunningPolicyTasks = Integer.parseInt(properties.getProperty(MAX_RUNNING_POLICY_TASKS, DEFAULT_MAX_RUNNING_TASKS.toString()));
		this.maxRunningRestoreTasks = Integer.parseInt(properties.getProperty(MAX_RUNNING_RESTORE_TASKS, DEFAULT_MAX_RUNNING_TASKS.toString()));
		this.taskHistoryLimit = Integer.parseInt(properties.getProperty(TASK_HISTORY_LIMIT, DEFAULT_TASK_HISTORY_LIMIT.toString()));
		this.serverAllowIP = properties.getProperty(SERVER_ALLOW_IP, DEFAULT_SERVER_ALLOW_IP);
		this.smtpHost = properties.getProperty(SMTP_HOST, DEFAULT_SMTP_HOST);
		this.smtpDefaultReturnAddress = properties.getProperty(SMTP_DEFAULT_RETURN_ADDRESS, DEFAULT_SMTP_DEFAULT_RETURN_ADDRESS);
		// Boolean.parseBoolean gives true only for "true" in any letter case; other text such as
		// "yes" or "1" becomes false rather than an error.
		this.apiEnabled = Boolean.parseBoolean(properties.getProperty(API_ENABLED, DEFAULT_API_ENABLED.toString()));
		this.velocityCacheEnabled = Boolean.parseBoolean(properties.getProperty(VELOCITY_CACHE_ENABLED, DEFAULT_VELOCITY_CACHE_ENABLED));
		this.velocityDefaultOutputEncoding = properties.getProperty(VELOCITY_DEFAULT_OUTPUT_ENCODING, DEFAULT_VELOCITY_OUTPUT_ENCODING);		
		// With no key, the default comes from SqliteBlockStore.getProductSoftHeapLimit(), turned
		// into text only so that it passes through the same parseInt as a stored value.
		this.diskSafeSoftHeapLimit = Integer.parseInt(properties.getProperty(DISK_SAFE_SOFT_HEAP_LIMIT, new Integer(SqliteBlockStore.getProductSoftHeapLimit()).toString()));
		this.closeAllDiskSafesOnStartUp = Boolean.parseBoolean(properties.getProperty(CLOSE_ALL_DISK_SAFES_ON_START_UP, DEFAULT_CLOSE_ALL_DISK_SAFES_ON_START_UP.toString()));				
	}
	
	public void saveToFile(String filePath) throws IOException {
		saveToFile(new File(filePath));
	}
	
	public void saveToFile(File propertyFile) throws IOException {
		// Opening the stream creates or truncates the file before any property is built, so an
		// exception later on leaves it empty or partly written.
		FileOutputStream out = new FileOutputStream(propertyFile);
		try {
			Properties properties = new Properties();
			// A null field is skipped, so its key is absent from the file and the next
			// loadFromFile uses the default for it.
			if (this.softQuota != null) properties.setProperty(SOFT_QUOTA, this.softQuota.toString());
			if (this.hardQuota != null) properties.setProperty(HARD_QUOTA, this.hardQuota.toString());		
			if (this.maxRunningGenericTasks != null) properties.setProperty(MAX_RUNNING_TASKS, this.maxRunningGenericTasks.toString());
			if (this.maxRunningPolicyTasks != null) properties.setProperty(MAX_RUNNING_POLICY_TASKS, this.maxRunningPolicyTasks.toString());
			if (this.maxRunningRestoreTasks != null) properties.setProperty(MAX_RUNNING_RESTORE_TASKS, this.maxRunningRestoreTasks.toString());
			if (this.taskHistoryLimit != null) properties.setProperty(TASK_HISTORY_LIMIT, this.taskHistoryLimit.toString());
			if (this.apiEnabled != null) properties.setProperty(API_ENABLED, this.apiEnabled.toString());	

			if (this.serverAllowIP != null) properties.setProperty(SERVER_ALLOW_IP, this.serverAllowIP);
			if (this.smtpHost != null) properties.setProperty(SMTP_HOST, smtpHost);
			if (this.smtpDefaultReturnAddress != null) properties.setProperty(SMTP_DEFAULT_RETURN_ADDRESS, this.smtpDefaultReturnAddress);
			if (this.diskSafeSoftHeapLimit != null) properties.setProperty(DISK_SAFE_SOFT_HEAP_LIMIT, this.diskSafeSoftHeapLimit.toString());
			if (this.closeAllDiskSafesOnStartUp != null) properties.setProperty(CLOSE_ALL_DISK_SAFES_ON_START_UP, this.closeAllDiskSafesOnStartUp.toString());
			// Written unconditionally; on an instance that was never loaded it is saved as false.
			properties.setProperty(VELOCITY_CACHE_ENABLED, Boolean.toString(this.velocityCacheEnabled));
			if (this.velocityDefaultOutputEncoding != null) properties.setProperty(VELOCITY_DEFAULT_OUTPUT_ENCODING, this.velocityDefaultOutputEncoding);
			// Properties.store writes an empty comment line and a timestamp comment before the
			// entries, in no guaranteed key order.
			properties.store(out, "");
		} finally {
			out.close();
		}
	}
	
	public Integer getSoftQuota() {
		return softQuota;
	}

	public void setSoftQuota(Integer softQuota) {
		this.softQuota = softQuota;
	}

	public Integer getHardQuota() {
		return hardQuota;
	}

	public void setHardQuota(Integer hardQuota) {
		this.hardQuota = hardQuota;
	}

	public Integer getMaxRunningGenericTasks() {
		return maxRunningGenericTasks;
	}

	public void setMaxRunningGenericTasks(Integer maxRunningGenericTasks) {
		this.maxRunningGenericTasks = maxRunningGenericTasks;
	}

	public Integer getMaxRunningPolicyTasks() {
		return maxRunningPolicyTasks;
	}

	public void setMaxRunningPolicyTasks(Integer maxRunningPolicyTasks) {
		this.maxRunningPolicyTasks = maxRunningPolicyTasks;
	}

	public Integer getMaxRunningRestoreTasks() {
		return maxRunningRestoreTasks;
	}

	public void setMaxRunningRestoreTasks(Integer maxRunningRestoreTasks) {
		this.maxRunningRestoreTasks = maxRunningRestoreTasks;
	}

	public Integer getTaskHistoryLimit() {
		return taskHistoryLimit;
	}

	public void setTaskHistoryLimit(Integer taskHistoryLimit) {
		this.taskHistoryLimit = taskHistoryLimit;
	}

	public String getServerAllowIP() {
		return serverAllowIP;
	}

	public void setServerAllowIP(String serverAllowIP) {
		this.serverAllowIP = serverAllowIP;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getSmtpDefaultReturnAddress() {
		return smtpDefaultReturnAddress;
	}

	public void setSmtpDefaultReturnAddress(String smtpDefaultReturnAddress) {
		this.smtpDefaultReturnAddress = smtpDefaultReturnAddress;
	}

	public boolean isVelocityCacheEnabled() {
		return velocityCacheEnabled;
	}

	public void setVelocityCacheEnabled(boolean velocityCacheEnabled) {
		this.velocityCacheEnabled = velocityCacheEnabled;
	}

	public String getVelocityDefaultOutputEncoding() {
		return velocityDefaultOutputEncoding;
	}

	public void setVelocityDefaultOutputEncoding(
			String velocityDefaultOutputEncoding) {
		this.velocityDefaultOutputEncoding = velocityDefaultOutputEncoding;
	}
	
	public Integer getDiskSafeSoftHeapLimit() {
		return diskSafeSoftHeapLimit;
	}

	public void setDiskSafeSoftHeapLimit(Integer diskSafeSoftHeapLimit) {
		this.diskSafeSoftHeapLimit = diskSafeSoftHeapLimit;
	}
	
	/**
	 * Returns null until loaded or set, so unboxing the result to boolean would then throw
	 * NullPointerException.
	 */
	public Boolean getCloseAllDiskSafesOnStartUp() {
		return closeAllDiskSafesOnStartUp;
	}

	public void setCloseAllDiskSafesOnStartUp(Boolean closeAllDiskSafesOnStartUp) {
		this.closeAllDiskSafesOnStartUp = closeAllDiskSafesOnStartUp;
	}
}
