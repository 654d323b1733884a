/*
 * Device is a persisted disk or volume identified by uniqueID. It holds its content type and its
 * enabled, disabled or removed state. It also keeps the size, path, disk info and file system
 * properties recorded for it most recently. Its recoveryPointMemberships list links it to recovery
 * points, and two transient caches are derived from that list on first read: whether a seed has
 * completed, and the newest complete membership. The nested ContentType enum sorts contents into
 * file system or partition table types, and the content checks here and in RecoveryPointMembership
 * rely on that grouping.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;

@Entity
public class Device implements Serializable{

    static final long serialVersionUID = 1L;

    /**
     * Returns null when no file system properties were recorded; otherwise the properties object
     * picks the mount point.
     */
    public String getPrimaryMountPoint(){
    	if(lastFileSystemProperties == null){
    		return null;
    	}
    	return lastFileSystemProperties.getPrimaryMountPoint();
    }
    
    /************************[ DeviceType Enum ]****************************/
	public enum DeviceType { UNKNOWN, DISK, VOLUME; 
		/**
		 * Maps a stored number to a constant by ordinal, so 2 gives VOLUME while -1 or 3 gives
		 * UNKNOWN; reordering or inserting constants changes what stored numbers mean.
		 */
		static DeviceType FromNumber(int devType){
			if( devType < 0 || devType >= DeviceType.values().length){
				return UNKNOWN;
			}
			return DeviceType.values()[ devType ];
		}
	}

	/************************[ DeviceState Enum ]****************************/
	public static enum DeviceState{ ENABLED, DISABLED, REMOVED }

	public static enum ContentType { UNKNOWN, EXT3, REISERFS, NTFS, MBR, GPT;
		/**
		 * Sets used by the two classification checks; UNKNOWN is in neither, so it counts as
		 * neither a file system nor a partition table.
		 */
		public final static ContentType[] FileSystemTypes   = new ContentType[]{ EXT3, REISERFS, NTFS };
		public final static ContentType[] PartitionTableTypes = new ContentType[]{ MBR, GPT };


		/**
		 * Same ordinal mapping as DeviceType: 3 gives NTFS, 5 gives GPT, and anything outside 0 to
		 * 5 gives UNKNOWN.
		 */
		static ContentType FromNumber(int contentType){
			if( contentType < 0 || contentType >= ContentType.values().length){
				return UNKNOWN;
			}
			return ContentType.values()[ contentType ];
		}

		/**
		 * Linear scan using identity comparison, so a null argument returns false.
		 */
		static Boolean isFileSystemContentType(ContentType contentType){
			for(ContentType c : FileSystemTypes) {
				if(contentType == c) {
					return true;
				}
			}
			return false;
		}

		static Boolean isPartitionTableContentType(ContentType contentType) {
			for(ContentType c : PartitionTableTypes) {
				if(contentType == c) {
					return true;
				}
			}
			return false;
		}

		public Boolean isFileSystemContentType() {
			return ContentType.isFileSystemContentType(this);
		}

		public Boolean isPartitionTableContentType() {
			return ContentType.isPartitionTableContentType(this);
		}

	}

    /**
     * Primary key; equals and hashCode use only this value.
     */
    @Id
    protected String uniqueID;

    @Column(nullable=false)
    protected ContentType contentType;

    @Column(nullable=false)
    protected DeviceType deviceType;

    /**
     * Inverse side of the relation, owned by the device field of RecoveryPointMembership; both
     * transient caches below are computed from this list.
     */
    @OneToMany(mappedBy="device")
    protected List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<RecoveryPointMembership>();

    /**
     * The column is nullable and has no default, so state can be null; isEnabled and isRemoved
     * then both return false.
     */
    @Column
    protected DeviceState state;

    @Column
    protected Long lastDeviceSize;
    @Column
    protected String lastDevicePath;

    /**
     * Snapshot of disk details from the last report; null means none has been recorded, which
     * hasLastDiskInfo tests.
     */
    @Column(nullable = true)
    @Embedded
    protected DiskInfo lastDiskInfo = null;

    @Column(nullable = true)
    @Embedded
    protected FileSystemProperties lastFileSystemProperties = null;

    /**
     * Lazy caches for getMostRecentRecoveryPoint and getSeedCompleted; transient keeps them out of
     * persistence and serialization, and only their setters reset them when memberships change.
     */
    protected transient RecoveryPointMembership mostRecentRecoveryPoint = null;
    protected transient Boolean seedComplete = null;

    public String getUniqueID(){
        return uniqueID;
    }

    public void setUniqueID(String id){
        uniqueID = id;
    }

    public ContentType getContentType(){
        return contentType;
    }

    public void setContentType(ContentType c){
        contentType = c;
    }

    public DeviceType getDeviceType(){
    	return deviceType;
    }
    
    public void setDeviceType(DeviceType t){
    	deviceType = t;
    }

    public boolean isEnabled(){
        return state == DeviceState.ENABLED;
    }
    /**
     * Sets DISABLED for false and ENABLED for true, so either call replaces a REMOVED state.
     */
    public void setEnabled(boolean enabled){
        if( enabled ){
            state = DeviceState.ENABLED;
        }else{
            state = DeviceState.DISABLED;
        }
    }
    
    public Long getLastDeviceSize(){
    	return lastDeviceSize;
    }
    
    public void setLastDeviceSize(Long lastDeviceSize){
    	this.lastDeviceSize = lastDeviceSize;
    }
    
    public String getLastDevicePath(){
    	return lastDevicePath;
    }
    
    public void setLastDevicePath(String path){
    	this.lastDevicePath = path;
    }

    public DiskInfo getLastDiskInfo(){
        return lastDiskInfo;
    }

    public void setLastDiskInfo(DiskInfo lastDiskInfo){
        this.lastDiskInfo = lastDiskInfo;
    }

    public Boolean hasLastDiskInfo(){
        return lastDiskInfo != null;
    }

    public FileSystemProperties getLastFileSystemProperties(){
        return lastFileSystemProperties;
    }
    
    public void setLastFileSystemProperties(FileSystemProperties props){
    	lastFileSystemProperties = props;
    }

    public Boolean hasLastFileSystemProperties(){
    	return lastFileSystemProperties != null;
    }
    
    public List<RecoveryPointMembership> getRecoveryPointMemberships(){
        return recoveryPointMemberships;
    }

    public void setRecoveryPointMemberships(List<RecoveryPointMembership> rps){
        recoveryPointMemberships = rps;
    }

    /**
     * Checks the stored content type; a null type counts as neither kind.
     */
    public Boolean isFileSystemContentType() {
    	return ContentType.isFileSystemContentType(contentType);
	}

	public Boolean isPartitionTableContentType() {
		return ContentType.isPartitionTableContentType(contentType);
	}

    /**
     * Mounted only when the device is not a partition table and its last file system snapshot
     * lists at least one mount point; a missing snapshot yields false.
     */
    public Boolean isMounted() {
		if( isPartitionTableContentType() ){
			return false;
		} else if (lastFileSystemProperties == null) {
			return false;
		} else if( lastFileSystemProperties.getMountPointsList().isEmpty() ){
			return false;
		}
		return true;
    } 
    
    /**
     * Bean-style alias of isMounted, so a property named mounted can be read.
     */
    public Boolean getMounted() {
    	return isMounted();
    }
    
    public DeviceState getState() {
    	return state;
    }
    
    public void setState(DeviceState state) {
    	this.state = state;
    }

    public void setRemoved(){
        state = DeviceState.REMOVED;
    }

    public boolean isRemoved(){
        return state == DeviceState.REMOVED;
    }

    /**
     * Computed once and cached: true when any membership is COMPLETE, DELETED or DELETING and was
     * a SEED or PARTITION_TABLE backup, so a seed deleted later still counts. Passing null to
     * setSeedCompleted forces a rescan.
     */
    public Boolean getSeedCompleted(){
        if( seedComplete == null ){
            seedComplete = false;
            for(RecoveryPointMembership m : recoveryPointMemberships){
                if( (m.getState() == MemberState.COMPLETE || m.getState() == MemberState.DELETED || m.getState() == MemberState.DELETING)
                        && (m.getBackupType() == BackupType.SEED || m.getBackupType() == BackupType.PARTITION_TABLE) ){
                    seedComplete = true;
                    break;
                }
            }
        }
        return seedComplete;
    }

    public void setSeedCompleted(Boolean isComplete){
        seedComplete = isComplete;
    }

    /**
     * Picks the COMPLETE membership whose recovery point was created last; the strict greater-than
     * keeps the earlier entry on a tie. An empty list returns null at once, and a list with no
     * complete member caches null, which the check reads as not computed, so the scan repeats on
     * every call.
     */
    public RecoveryPointMembership getMostRecentRecoveryPoint(){
        if( mostRecentRecoveryPoint == null ){
            RecoveryPointMembership mrp = null;
            if( recoveryPointMemberships.isEmpty() ) return null;
            for(RecoveryPointMembership m : recoveryPointMemberships){
                if( m.getState() == MemberState.COMPLETE ){
                    if( mrp == null || m.getRecoveryPoint().getCreatedOnTimestamp().getTime() > mrp.getRecoveryPoint().getCreatedOnTimestamp().getTime() ){
                        mrp = m;
                    }
                }
            }
            mostRecentRecoveryPoint = mrp;
        }
        return mostRecentRecoveryPoint;
    }

    public void setMostRecentRecoveryPoint(RecoveryPointMembership mrp){
        mostRecentRecoveryPoint = mrp;
    }

	/**
	 * Hashes only uniqueID: 31 plus the ID's hash, or 31 when it is null, which agrees with
	 * equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((uniqueID == null) ? 0 : uniqueID.hashCode());
		return result;
	}

	/**
	 * Accepts Device and any subclass; two devices with null IDs compare equal, and a null ID
	 * never equals a non-null one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (Device.class.isAssignableFrom(obj.getClass()) == false) {
			return false;
		}
		Device other = ((Device) obj);
		if (uniqueID == null && other.uniqueID != null) {
			return false;
		}
		if (uniqueID != null && other.uniqueID == null) {
			return false;
		}
		if (uniqueID == null) {
			return true;
		}
		return uniqueID.equals(other.uniqueID);
	}

}
