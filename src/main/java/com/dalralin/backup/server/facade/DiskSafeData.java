/*
 * Serializable bean that carries a disk safe's identity, owning agent and volume, location, open
 * state, counts, encryption and compression settings, device selection flags, size and size
 * statistics between server layers. Every member is a plain getter and setter pair with no checks,
 * conversion or copying, so the bean holds exactly what its filler put in.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.List;

/**
 * What the server shows of a disk safe: its pointer's fields and, for an
 * open disk safe, its settings, devices and size read from its metadata.
 */
public class DiskSafeData implements Serializable {
	/**
	 * Fixed serialization version; changing it makes instances serialized before the change fail
	 * to deserialize.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Typed with the server's own UUID class from om.uuid, not java.util.UUID.
	 */
	private UUID id;
	/**
	 * Java serialization of this bean succeeds only if the agent, volume, devices, stats and other
	 * field values are themselves serializable at run time.
	 */
	private Agent agent;
	private Volume volume;
	private String description;
	private String location;
	/**
	 * The only field with a starting value: a new bean reports false here, while every other field
	 * reads null until it is set, so readers of the settings, counts and size must allow null.
	 */
	private Boolean open = false;
	/**
	 * Wrapper types rather than primitives, so an unset count reads null instead of 0.
	 */
	private Long recoveryPointCount;
	private Integer deviceCount;
	private EncryptionType encryptionType;
	private CompressionType compressionType;
	private String encryptedKey;
	private Integer compressionLevel;
	private Long size;
	/**
	 * Stored and returned as the same list object, without a copy, so a caller that changes the
	 * returned list changes this bean.
	 */
	private List<Device> storedDevices;
	private Boolean backupAllDevices;
	private Boolean backupUnmountedDevices;
	private Boolean backupPartitionTables;
	private DiskSafeSizeStats diskSafeSizeStats;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public Long getRecoveryPointCount() {
		return recoveryPointCount;
	}

	public void setRecoveryPointCount(Long recoveryPointCount) {
		this.recoveryPointCount = recoveryPointCount;
	}

	public Integer getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(Integer deviceCount) {
		this.deviceCount = deviceCount;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	public void setEncryptedKey(String encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public List<Device> getStoredDevices() {
		return storedDevices;
	}

	public void setStoredDevices(List<Device> storedDevices) {
		this.storedDevices = storedDevices;
	}

	public Boolean getBackupAllDevices() {
		return backupAllDevices;
	}

	public void setBackupAllDevices(Boolean backupAllDevices) {
		this.backupAllDevices = backupAllDevices;
	}

	public Boolean getBackupUnmountedDevices() {
		return backupUnmountedDevices;
	}

	public void setBackupUnmountedDevices(Boolean backupUnmountedDevices) {
		this.backupUnmountedDevices = backupUnmountedDevices;
	}

	public Boolean getBackupPartitionTables() {
		return backupPartitionTables;
	}

	public void setBackupPartitionTables(Boolean backupPartitionTables) {
		this.backupPartitionTables = backupPartitionTables;
	}

	public DiskSafeSizeStats getDiskSafeSizeStats() {
		return diskSafeSizeStats;
	}

	public void setDiskSafeSizeStats(DiskSafeSizeStats diskSafeSizeStats) {
		this.diskSafeSizeStats = diskSafeSizeStats;
	}
}
