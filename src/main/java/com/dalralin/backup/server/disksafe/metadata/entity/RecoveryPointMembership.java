/*
 * Join entity linking one Device to one RecoveryPoint, keyed by that pair through
 * RecoveryPointFileSystemPK. Each membership records the backup type and state of that device
 * within that recovery point. It also holds the device's size, path, disk info and file system
 * properties as given at construction. A session key, a block store recovery point number and
 * database instances can be attached as well. Content type questions are answered from the linked
 * device, so those methods need a non-null device.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
@IdClass(RecoveryPointFileSystemPK.class)
public class RecoveryPointMembership implements Serializable{
	static final long serialVersionUID = 1L;
	
	
	/**
	 * Device.getSeedCompleted treats SEED and PARTITION_TABLE as the types that establish a seed.
	 */
	public static enum BackupType{ SEED, CHANGE_TRACKING, CHECKSUM, PARTITION_TABLE }

	/**
	 * Only COMPLETE members count toward Device's most recent recovery point and canReadFiles.
	 */
	public static enum MemberState { INCOMPLETE, COMPLETE, ERROR, DELETED, DELETING, REMOVED }
	
	@Id
	@ManyToOne
	private RecoveryPoint recoveryPoint;
	
	/**
	 * Second key part; equals and hashCode combine it with recoveryPoint.
	 */
	@Id
	@ManyToOne(optional=true)
	private Device device;
	
	@Column(nullable = true)
	private byte[] sessionKey = null;
	
	@Column
	private BackupType backupType;
	
	@Column
	private MemberState state;

	@Column
	protected Long lastDeviceSize;
	
	@Column
	protected String lastDevicePath;
	
	@Column(nullable = true)
	@Embedded
	protected DiskInfo lastDiskInfo = null;
	
	@Column(nullable = true)
	@Embedded
	protected FileSystemProperties lastFileSystemProperties = null;
	
	/**
	 * Cascade ALL applies persist, merge and remove of the membership to its database instances
	 * too.
	 */
	@OneToMany(cascade=CascadeType.ALL)
	protected Collection<DatabaseInstance> databaseInstances = null;

	private long blockStoreRPID;

	public long getBlockStoreRPID() {
		return blockStoreRPID;
	}

	public void setBlockStoreRPID(long blockStoreRPID) {
		this.blockStoreRPID = blockStoreRPID;
	}

	public RecoveryPointMembership(){}
	
	/**
	 * Backup type, session key, block store number and database instances keep their defaults
	 * here.
	 */
	public RecoveryPointMembership(RecoveryPoint recoveryPoint, Device device, Long lastDeviceSize, String lastDevicePath, DiskInfo lastDiskInfo, FileSystemProperties lastFileSystemProperties, MemberState state){
		this.recoveryPoint 					= recoveryPoint;
		this.device    						= device;
		this.lastDeviceSize					= lastDeviceSize;
		this.lastDevicePath					= lastDevicePath;
		this.lastDiskInfo 					= lastDiskInfo;
		this.lastFileSystemProperties  		= lastFileSystemProperties;
		this.state     						= state;
	}
	
	
	public RecoveryPointMembership(RecoveryPoint recoveryPoint, Device device, Long lastDeviceSize, String lastDevicePath, DiskInfo lastDiskInfo, FileSystemProperties lastFileSystemProperties, MemberState state, Collection<DatabaseInstance> databaseInstances){
		this(recoveryPoint, device, lastDeviceSize, lastDevicePath, lastDiskInfo, lastFileSystemProperties, state);
		this.databaseInstances = databaseInstances;		
	}

	public void setRecoveryPoint(RecoveryPoint recoveryPoint){
		this.recoveryPoint = recoveryPoint;
	}
	
	/**
	 * Joins mount points with a comma and space in set iteration order, so "/" and "/data" give
	 * "/, /data" or the reverse; no recorded properties gives an empty string.
	 */
	public String getMountPointsAsString() {
		StringBuilder mnt = new StringBuilder();
		boolean first = true;
		for(String mp : getMountPoints()){
			if( first == false ){
				mnt.append(", ");
			}
			mnt.append(mp);
			first = false;
		}
		return mnt.toString();
	}	

	public RecoveryPoint getRecoveryPoint(){
		return recoveryPoint;
	}
	
	/**
	 * Same effect as setRecoveryPoint.
	 */
	public void setRecoveryPoints(RecoveryPoint rp){
		recoveryPoint = rp;
	}
	

	/**
	 * Reads the device's ID, so a null device throws.
	 */
	public String getUniqueID(){
		return device.getUniqueID();
	}
	
	public Device getDevice() {
		return device;
	}
	public void setDevice(Device disk) {
		this.device = disk;
	}
	public byte[] getSessionKey(){
		return sessionKey;
	}
	
	public void setSessionKey(byte[] sessionKey){
		this.sessionKey = sessionKey;
	}
	
	
	public BackupType getBackupType() {
		return backupType;
	}
	public void setBackupType(BackupType backupType) {
		this.backupType = backupType;
	}
	public MemberState getState() {
		return state;
	}
	public void setState(MemberState state) {
		this.state = state;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}


	public void setLastDeviceSize(Long lastDeviceSize) {
		this.lastDeviceSize = lastDeviceSize;
	}


	public String getLastDevicePath() {
		return lastDevicePath;
	}


	public void setLastDevicePath(String lastDevicePath) {
		this.lastDevicePath = lastDevicePath;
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


	public void setLastFileSystemProperties(
			FileSystemProperties lastFileSystemProperties) {
		this.lastFileSystemProperties = lastFileSystemProperties;
	}
	
	/**
	 * Returns a fresh empty set when no properties were recorded; otherwise it returns the stored
	 * set itself, which is null if the properties hold none.
	 */
	public Set<String> getMountPoints() {
		if(lastFileSystemProperties == null) {
			return new HashSet<String>();
		}
		return lastFileSystemProperties.getMountPoints();
	}

	/**
	 * Returns an empty string when no properties were recorded, where Device returns null.
	 */
	public String getPrimaryMountPoint() {
		if(lastFileSystemProperties == null) {
			return "";
		}
		return lastFileSystemProperties.getPrimaryMountPoint();
	}

	/**
	 * Readable only with at least one mount point, COMPLETE state and a file system content type;
	 * the null check covers properties whose mount point set is null.
	 */
	public boolean canReadFiles() {
		if(getMountPoints() == null || getMountPoints().isEmpty()) {
			return false;
		}
		return (state == MemberState.COMPLETE) && isFileSystemContentType();
	}

	public ContentType getContentType() {
		return device.getContentType();
	}

	public Boolean isFileSystemContentType() {
		return ContentType.isFileSystemContentType(device.contentType);
	}

	public Boolean isPartitionTableContentType() {
		return ContentType.isPartitionTableContentType(device.contentType);
	}

	public Collection<DatabaseInstance> getDatabaseInstances(){
		return databaseInstances;		
	}

	/**
	 * Same test as isFileSystemContentType, so only EXT3, REISERFS and NTFS devices report block
	 * store data.
	 */
	public Boolean hasBlockStoreData() {
		return ContentType.isFileSystemContentType(device.contentType);
	}

	/**
	 * Devices compare by uniqueID through Device.equals. Two memberships with both parts null are
	 * equal, and a null part never matches a non-null one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof RecoveryPointMembership == false) {
			return false;
		}
		RecoveryPointMembership other = (RecoveryPointMembership) obj;
		if (device == null && other.device != null) {
			return false;
		}
		if (device != null && other.device == null) {
			return false;
		}
		if (recoveryPoint == null && other.recoveryPoint != null) {
			return false;
		}
		if (recoveryPoint != null && other.recoveryPoint == null) {
			return false;
		}

		if (device == null && other.device == null && recoveryPoint == null
				&& other.recoveryPoint == null) {
			return true;
		}
		return Objects.equals(device, other.device)
				&& Objects.equals(recoveryPoint, other.recoveryPoint);
	}

	/**
	 * Hashes the same two fields that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(device, recoveryPoint);
	}




}
