/*
 * Holds the serializable settings for one device replication. Setters fill it, and
 * AgentBackupRequestWorker.run reads it to build the agent request. Every field is a reference
 * type, so null means unset. Only forceMD5, skipAllVSSWriters and excludeKnownDiskSafes start with
 * values (false, false and true). Getters and setters store and return references directly, so
 * lists and the session key array are shared with callers. Java serialization of an instance also
 * requires the referenced types, such as DiskInfo and the exclusion elements, to be serializable.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.io.Serializable;
import java.util.List;

public class AgentBackupSpec implements Serializable {
	
	/**
	 * Fixed at 1L, so the serialization runtime accepts streams written by a class with a
	 * different field layout instead of rejecting them on a UID mismatch.
	 */
	static final long serialVersionUID = 1L;
	
	private String deviceID;
	private Device.DeviceType deviceType;
	private Device.ContentType contentType;
	
	/**
	 * The backup worker sends this as ordinal(), so it must be non-null before a run; the same
	 * applies to encryptionType.
	 */
	private CompressionType compressionType;
	/**
	 * Unboxed to int when the request is built, so null throws NullPointerException there.
	 * encryptNet and seed are unboxed the same way and have no default.
	 */
	private Integer compressionLevel;
	private EncryptionType encryptionType;
	private Boolean encryptNet;
	/**
	 * With these defaults, the two flags unbox without error even if never set. Setting either one
	 * to null through its setter removes that protection.
	 */
	private Boolean forceMD5 = false;
	private Boolean skipAllVSSWriters = false;
	private Boolean excludeKnownDiskSafes = true;
	private Long recoveryPointID;
	private Boolean seed;
	/**
	 * Sent as the request's session key only when non-null.
	 */
	private byte[] lastSessionKey;
	/**
	 * Must be non-null for a backup run, because the worker iterates it to build protobuf
	 * exclusions; an empty list sends none.
	 */
	private List<FileExclusion> exclusions;
	private String lastDevicePath;
	
	protected Long lastDeviceSize;
	protected DiskInfo lastDiskInfo = null;
	protected FileSystemProperties lastFileSystemProperties = null;
	protected String diskSafePath;
	protected RecoveryPointMembership.BackupType backupType = null;
	
	protected DiskSafePointer diskSafePointer = null;
	
	/**
	 * Null or empty adds no database entries to the request; each element becomes one DbInfo.
	 */
	protected List<InstanceDiscovery> databaseInstances;

	public Device.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Device.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public Boolean getEncryptNet() {
		return encryptNet;
	}

	public void setEncryptNet(Boolean encryptNet) {
		this.encryptNet = encryptNet;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public Boolean getSeed() {
		return seed;
	}

	public void setSeed(Boolean seed) {
		this.seed = seed;
	}

	public Device.ContentType getContentType() {
		return contentType;
	}

	public void setContentType( Device.ContentType contentType ) {
		this.contentType = contentType;
	}

	public List<FileExclusion> getExclusions() {
		return exclusions;
	}

	public void setExclusions(List<FileExclusion> exclusions) {
		this.exclusions = exclusions;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}
	
	public void setLastDevicePath(String lastDevicePath) {
		this.lastDevicePath = lastDevicePath;
	}

	/**
	 * Returns the array itself, so a caller that modifies it changes the key stored in the spec.
	 */
	public byte[] getLastSessionKey() {
		return lastSessionKey;
	}

	public void setLastSessionKey(byte[] lastSessionKey) {
		this.lastSessionKey = lastSessionKey;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public void setLastDeviceSize(Long lastDeviceSize) {
		this.lastDeviceSize = lastDeviceSize;
	}

	public DiskInfo getLastDiskInfo() {
		return lastDiskInfo;
	}
	
	public void setLastDiskInfo(DiskInfo lastDiskInfo) {
		this.lastDiskInfo = lastDiskInfo;
	}
	
	public FileSystemProperties getLastFileSystemProperties() {
		return lastFileSystemProperties;
	}

	public void setLastFileSystemProperties(FileSystemProperties lastFileSystemProperties) {
		this.lastFileSystemProperties = lastFileSystemProperties;
	}

	public String getDiskSafePath() {
		return diskSafePath;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public RecoveryPointMembership.BackupType getBackupType() {
		return backupType;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public List<InstanceDiscovery> getDatabaseInstances() {
		return databaseInstances;
	}
	public void setDatabaseInstances(List<InstanceDiscovery> databaseInstances) {
		this.databaseInstances = databaseInstances;
	}
}
