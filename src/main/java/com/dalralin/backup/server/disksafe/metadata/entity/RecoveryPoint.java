package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore3;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.blockstore.DeleteProgressListener;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;
import com.dalralin.backup.server.disksafe.metadata.BlockReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.DBContext;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.RecoveryPointFSBlockReader;
import com.dalralin.backup.server.disksafe.metadata.SectorWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.DeviceType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.ext4.Ext4FileSystem;
import com.dalralin.backup.server.fs.fakefs.FakeFileSystem;
import com.dalralin.backup.server.fs.ntfs.NtfsFileSystem;
import com.dalralin.backup.server.fs.reiserfs.ReiserFileSystem;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import mazz.i18n.annotation.I18NMessage;

/**
 * A recovery point of a disk safe: one backup of the devices of an agent.
 * Each device backed up in it is a {@link RecoveryPointMembership}; the blocks
 * of a file system device are a recovery point of the device's block store.
 * A recovery point opened through its {@link DiskSafeMetaData} holds the
 * lock it was opened with until {@link #close()}.
 */
@Entity
public class RecoveryPoint implements Serializable {
	static final long serialVersionUID = 1L;

	@I18NMessage("Device {0} is not a member of recovery point {1}")
	public static final String DEVICE_NOT_A_MEMBER = "Errors.Metadata.device-not-a-member-of-recovery-point";

	@I18NMessage("Path ''{0}'' not found in recovery point {1}")
	public static final String PATH_NOT_FOUND = "Errors.Metadata.path-not-found-in-recovery-point";

	@I18NMessage("Could not open the file system of device {0} in recovery point {1}")
	public static final String COULD_NOT_OPEN_FILE_SYSTEM = "Errors.Metadata.could-not-open-file-system-of-device";

	@I18NMessage("Could not read path ''{0}'' in recovery point {1}")
	public static final String COULD_NOT_READ_PATH = "Errors.Metadata.could-not-read-path-in-recovery-point";

	@I18NMessage("Could not save recovery point {0}")
	public static final String COULD_NOT_SAVE_RECOVERY_POINT = "Errors.Metadata.could-not-save-recovery-point";

	public static enum OSType {
		UNKNOWN("/"), WINDOWS("\\"), LINUX("/");

		private String pathSeparator;

		private OSType(String pathSeparator) {
			this.pathSeparator = pathSeparator;
		}

		public String getPathSeparator() {
			return pathSeparator;
		}
	}

	public static enum RecoveryPointState { BACKINGUP, AVAILABLE, DELETING, DELETED, LOCKED }

	@Id
	@GeneratedValue
	private Long id;

	@Column
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdOnTimestamp;

	@Column
	private OSType osType;

	@Column
	private RecoveryPointState state = RecoveryPointState.BACKINGUP;

	@OneToMany(mappedBy = "recoveryPoint", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<RecoveryPointMembership>();

	/** The disk safe this point was opened through, with its EntityManager. */
	private transient DiskSafeMetaData diskSafeMetaData;
	private transient DBContext dbContext;
	/** The lock this point was opened with. */
	private transient Lock lock;
	/** Readers of the file systems browsed while open, by device. */
	private transient Map<String, BlockReader> fsBlockReaders;
	private transient Map<String, RecoveryPointFSBlockReader> fsReaders;
	private transient Map<String, FileSystem> fileSystems;
	private transient FakeFileSystem fakeFileSystem;

	public RecoveryPoint() {
	}

	/**
	 * Splits a path on both separators, dropping empty parts: "/" gives an
	 * empty list and "C:\dir" gives [C:, dir].
	 */
	public static List<String> tokenizePath(String path) {
		List<String> tokens = new ArrayList<String>();
		if (path == null) {
			return tokens;
		}
		for (String token : path.split("[/\\\\]+")) {
			if (token.length() > 0) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public void setCreatedOnTimestamp(Date createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}

	public OSType getOsType() {
		return osType;
	}

	public void setOsType(OSType osType) {
		this.osType = osType;
	}

	public RecoveryPointState getState() {
		return state;
	}

	public void setState(RecoveryPointState state) {
		this.state = state;
	}

	public List<RecoveryPointMembership> getRecoveryPointMemberships() {
		return recoveryPointMemberships;
	}

	public void setRecoveryPointMemberships(List<RecoveryPointMembership> recoveryPointMemberships) {
		this.recoveryPointMemberships = recoveryPointMemberships;
	}

	public RecoveryPointMembership getRecoveryPointMembership(Device device) {
		if (device == null) {
			return null;
		}
		return getRecoveryPointMembership(device.getUniqueID());
	}

	public RecoveryPointMembership getRecoveryPointMembership(String deviceID) {
		for (RecoveryPointMembership m : recoveryPointMemberships) {
			if (m.getUniqueID().equals(deviceID)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Attaches this point to the disk safe it was opened through and the lock
	 * it holds until closed.
	 */
	void open(DiskSafeMetaData diskSafeMetaData, DBContext dbContext, Lock lock) {
		this.diskSafeMetaData = diskSafeMetaData;
		this.dbContext = dbContext;
		this.lock = lock;
		this.fsBlockReaders = new HashMap<String, BlockReader>();
		this.fsReaders = new HashMap<String, RecoveryPointFSBlockReader>();
		this.fileSystems = new HashMap<String, FileSystem>();
		this.fakeFileSystem = null;
	}

	/**
	 * Releases what this point holds: its lock and the block stores of the
	 * file systems browsed. Objects read from those file systems stay
	 * readable: their blocks are then read through a store opened per read.
	 */
	public void close() {
		if (fsBlockReaders != null) {
			for (RecoveryPointFSBlockReader r : fsReaders.values()) {
				r.detach();
			}
			for (BlockReader r : fsBlockReaders.values()) {
				try {
					r.close();
				} catch (BlockStoreException e) {
					// the store is given back all the same
				}
			}
			fsBlockReaders = null;
			fsReaders = null;
			fileSystems = null;
			fakeFileSystem = null;
		}
		if (lock != null) {
			lock.unlock();
			lock = null;
		}
	}

	private BlockStoreId getBlockStoreId(String deviceID) {
		return new BlockStoreId(dbContext.getDiskSafePath(), deviceID);
	}

	/**
	 * Saves this point and its memberships.
	 */
	public void save() throws MetaDataException {
		try {
			dbContext.begin();
			dbContext.getEm().merge(this);
			dbContext.commit();
		} catch (RuntimeException e) {
			dbContext.rollback();
			throw new MetaDataException(e, COULD_NOT_SAVE_RECOVERY_POINT, id);
		}
		dbContext.checkPointDatabase();
	}

	private void saveQuietly() {
		dbContext.begin();
		dbContext.getEm().merge(this);
		dbContext.commit();
	}

	/**
	 * Marks the backup finished: the point becomes available.
	 */
	public void backupFinished() {
		state = RecoveryPointState.AVAILABLE;
	}

	public void setAsLocked() throws MetaDataException {
		state = RecoveryPointState.LOCKED;
		save();
	}

	public void setAsUnlocked() throws MetaDataException {
		state = RecoveryPointState.AVAILABLE;
		save();
	}

	public void setAsDeleted() throws MetaDataException {
		state = RecoveryPointState.DELETED;
		save();
	}

	/**
	 * The newest complete membership of the device, with block store data,
	 * in a point older than this one.
	 */
	private RecoveryPointMembership getLastMembership(String deviceID) {
		Query q = dbContext.getEm().createQuery(
				"SELECT m FROM RecoveryPointMembership AS m WHERE m.device.uniqueID = ?1 AND m.state = ?2"
						+ " AND m.recoveryPoint.id < ?3 ORDER BY m.recoveryPoint.id DESC");
		q.setParameter(1, deviceID);
		q.setParameter(2, MemberState.COMPLETE);
		q.setParameter(3, id);
		for (Object o : q.getResultList()) {
			RecoveryPointMembership m = (RecoveryPointMembership) o;
			if (m.hasBlockStoreData()) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Whether a backup of the device into this point would be its seed: no
	 * full backup of it is in the disk safe yet.
	 */
	public Boolean wouldNewDeviceBeSeed(String deviceID) {
		Device device = diskSafeMetaData.getDevice(deviceID);
		return device == null || !device.getSeedCompleted();
	}

	public byte[] getLastSessionKey(String deviceID) {
		RecoveryPointMembership m = getLastMembership(deviceID);
		return m == null ? null : m.getSessionKey();
	}

	/**
	 * The reader of the device's last complete backup before this point, or
	 * null when there is none.
	 */
	public BlockReader getLastRecoveryPointReader(String deviceID, Cipher c) throws BlockStoreException {
		RecoveryPointMembership m = getLastMembership(deviceID);
		if (m == null) {
			return null;
		}
		return getRecoveryPointReader(m, c);
	}

	public BlockReader getRecoveryPointReader(RecoveryPointMembership membership, Cipher c) throws BlockStoreException {
		BlockStoreId bsID = getBlockStoreId(membership.getUniqueID());
		BlockStore3 blockStore = BlockStoreManager.getInstance().getBlockStore(bsID);
		try {
			RecoveryPointReader reader = blockStore.openRecoveryPoint(membership.getBlockStoreRPID(), c);
			return new BlockReader(bsID, blockStore, reader);
		} catch (BlockStoreException e) {
			BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
			throw e;
		}
	}

	/**
	 * Adds the device as an incomplete member, updating the device's last
	 * known properties.
	 */
	private RecoveryPointMembership addMember(String deviceID, DeviceType deviceType, ContentType contentType,
			Long deviceSize, String devicePath, DiskInfo diskInfo, FileSystemProperties fsProps,
			BackupType backupType, Collection<DatabaseInstance> databaseInstances) {
		Device device = diskSafeMetaData.getDevice(deviceID);
		dbContext.begin();
		try {
			if (device == null) {
				device = new Device();
				device.setUniqueID(deviceID);
				device.setDeviceType(deviceType);
				device.setContentType(contentType);
				device.setEnabled(true);
				dbContext.getEm().persist(device);
			}
			device.setLastDeviceSize(deviceSize);
			device.setLastDevicePath(devicePath);
			device.setLastDiskInfo(diskInfo);
			device.setLastFileSystemProperties(fsProps);
			RecoveryPointMembership rpm = new RecoveryPointMembership(this, device, deviceSize, devicePath, diskInfo,
					fsProps, MemberState.INCOMPLETE, databaseInstances);
			rpm.setBackupType(backupType);
			if (databaseInstances != null) {
				for (DatabaseInstance instance : databaseInstances) {
					instance.setRecoveryPointMembership(rpm);
				}
			}
			dbContext.getEm().persist(rpm);
			recoveryPointMemberships.add(rpm);
			device.getRecoveryPointMemberships().add(rpm);
			dbContext.commit();
			return rpm;
		} catch (RuntimeException e) {
			dbContext.rollback();
			throw e;
		}
	}

	/**
	 * Starts the backup of a file system device into this point: the device
	 * becomes an incomplete member and a recovery point of its block store
	 * (created on its first backup) is opened for writing.
	 */
	public BlockWriter startAddMember(String deviceID, DeviceType deviceType, ContentType contentType,
			Long deviceSize, String devicePath, DiskInfo diskInfo, FileSystemProperties fsProps,
			BackupType backupType, Collection<DatabaseInstance> databaseInstances) throws BlockStoreException {
		RecoveryPointMembership rpm = addMember(deviceID, deviceType, contentType, deviceSize, devicePath, diskInfo,
				fsProps, backupType, databaseInstances);
		BlockStoreId bsID = getBlockStoreId(deviceID);
		BlockStoreManager bsm = BlockStoreManager.getInstance();
		BlockStore3 blockStore;
		if (bsID.getFile().exists()) {
			blockStore = bsm.getBlockStore(bsID);
		} else {
			blockStore = bsm.createBlockStore(bsID, Integer.numberOfTrailingZeros(fsProps.getBlockSize()),
					com.dalralin.backup.server.disksafe.blockstore.BlockStoreConfig.DEFAULT_VACUUM_MODE,
					diskSafeMetaData.getEncryptionType(), diskSafeMetaData.getCompLevel());
		}
		RecoveryPointWriter writer;
		try {
			writer = blockStore.createRecoveryPoint(fsProps.getNumberOfBlocks(), null);
		} catch (BlockStoreException e) {
			bsm.returnBlockStore(bsID, blockStore);
			throw e;
		}
		rpm.setBlockStoreRPID(writer.getRecoveryPointID());
		saveQuietly();
		return new BlockWriter(this, bsID, blockStore, writer, rpm, dbContext);
	}

	/**
	 * Ends the backup of a device: its blocks are committed when it went
	 * well, else rolled back, and the member is marked complete or failed.
	 */
	public void finishAddNewMember(boolean ok, String deviceID, BlockWriter blockWriter, byte[] sessionKey)
			throws BlockStoreException {
		try {
			if (blockWriter != null) {
				blockWriter.close(ok);
			}
		} catch (BlockStoreException e) {
			memberComplete(false, deviceID, null);
			throw e;
		}
		memberComplete(ok, deviceID, sessionKey);
	}

	/**
	 * Starts the backup of a disk's partition table into this point.
	 */
	public SectorWriter startAddPartitionTableMember(String deviceID, DeviceType deviceType,
			ContentType contentType, Long deviceSize, String devicePath, DiskInfo diskInfo,
			FileSystemProperties fsProps, BackupType backupType) {
		RecoveryPointMembership rpm = addMember(deviceID, deviceType, contentType, deviceSize, devicePath, diskInfo,
				fsProps, backupType, null);
		return new SectorWriter(rpm, dbContext);
	}

	/**
	 * Marks the device's member complete, or failed.
	 */
	public void memberComplete(boolean ok, String deviceID, byte[] sessionKey) {
		RecoveryPointMembership rpm = getRecoveryPointMembership(deviceID);
		if (rpm == null) {
			return;
		}
		rpm.setState(ok ? MemberState.COMPLETE : MemberState.ERROR);
		rpm.setSessionKey(sessionKey);
		Device device = rpm.getDevice();
		device.setSeedCompleted(null);
		device.setMostRecentRecoveryPoint(null);
		saveQuietly();
	}

	/**
	 * Removes a device's data from this point: its blocks that no newer
	 * point needs are deleted from its block store, its sectors from the
	 * metadata.
	 */
	public void deleteMembership(String deviceID, Cipher c, BlockStoreSignal blockStoreSignal,
			DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException {
		RecoveryPointMembership rpm = getRecoveryPointMembership(deviceID);
		if (rpm == null) {
			throw new BlockStoreException(DEVICE_NOT_A_MEMBER, deviceID, id);
		}
		MemberState before = rpm.getState();
		rpm.setState(MemberState.DELETING);
		saveQuietly();
		if (before == MemberState.COMPLETE && rpm.hasBlockStoreData()) {
			BlockStoreId bsID = getBlockStoreId(deviceID);
			BlockStore3 blockStore = BlockStoreManager.getInstance().getBlockStore(bsID);
			try {
				blockStore.deleteRecoveryPoint(rpm.getBlockStoreRPID(), c, blockStoreSignal, deleteProgressListener);
			} finally {
				BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
			}
		}
		dbContext.begin();
		for (DiskSector sector : diskSafeMetaData.getDiskSectors(rpm)) {
			dbContext.getEm().remove(sector);
		}
		rpm.setState(MemberState.DELETED);
		rpm.getDevice().setSeedCompleted(null);
		rpm.getDevice().setMostRecentRecoveryPoint(null);
		dbContext.getEm().merge(this);
		dbContext.commit();
	}

	/**
	 * The file system of a member, opened by its content type over the
	 * member's blocks.
	 */
	private FileSystem openFileSystem(RecoveryPointMembership rpm) throws MetaDataException {
		String deviceID = rpm.getUniqueID();
		FileSystem fs = fileSystems.get(deviceID);
		if (fs != null) {
			return fs;
		}
		BlockReader blockReader = null;
		try {
			blockReader = getRecoveryPointReader(rpm, null);
			RecoveryPointFSBlockReader reader = new RecoveryPointFSBlockReader(getBlockStoreId(deviceID),
					rpm.getBlockStoreRPID(), blockReader.getRecoveryPointReader());
			switch (rpm.getContentType()) {
			case NTFS:
				fs = new NtfsFileSystem();
				break;
			case REISERFS:
				fs = new ReiserFileSystem();
				break;
			default:
				fs = new Ext4FileSystem();
				break;
			}
			fs.open(reader);
			fsBlockReaders.put(deviceID, blockReader);
			fsReaders.put(deviceID, reader);
			fileSystems.put(deviceID, fs);
			return fs;
		} catch (Exception e) {
			if (blockReader != null) {
				try {
					blockReader.close();
				} catch (BlockStoreException e1) {
					// the store is given back all the same
				}
			}
			throw new MetaDataException(e, COULD_NOT_OPEN_FILE_SYSTEM, deviceID, id);
		}
	}

	/**
	 * The virtual root over the mount points of the members.
	 */
	private FakeFileSystem getFakeFileSystem() {
		if (fakeFileSystem == null) {
			List<List<String>> dirs = new ArrayList<List<String>>();
			for (RecoveryPointMembership rpm : recoveryPointMemberships) {
				if (rpm.canReadFiles()) {
					for (String mountPoint : rpm.getMountPoints()) {
						dirs.add(tokenizePath(mountPoint));
					}
				}
			}
			fakeFileSystem = new FakeFileSystem(dirs, createdOnTimestamp);
		}
		return fakeFileSystem;
	}

	/**
	 * The member whose mount point is the longest that the path lies under,
	 * or null for a path of the virtual root.
	 */
	private RecoveryPointMembership findMember(List<String> path, int[] mountLength) {
		RecoveryPointMembership found = null;
		int foundLength = -1;
		for (RecoveryPointMembership rpm : recoveryPointMemberships) {
			if (!rpm.canReadFiles()) {
				continue;
			}
			for (String mountPoint : rpm.getMountPoints()) {
				List<String> tokens = tokenizePath(mountPoint);
				if (tokens.size() > foundLength && tokens.size() <= path.size()
						&& path.subList(0, tokens.size()).equals(tokens)) {
					found = rpm;
					foundLength = tokens.size();
				}
			}
		}
		mountLength[0] = foundLength;
		return found;
	}

	/**
	 * The file system a path lies in, with the pointer to the path's inode.
	 */
	private Object[] resolve(List<String> path) throws MetaDataException {
		int[] mountLength = new int[1];
		RecoveryPointMembership rpm = findMember(path, mountLength);
		FileSystem fs;
		List<String> rest;
		if (rpm == null) {
			fs = getFakeFileSystem();
			rest = path;
		} else {
			fs = openFileSystem(rpm);
			rest = path.subList(mountLength[0], path.size());
		}
		InodePtr ptr;
		try {
			ptr = fs.getInodeByPathTokens(rest);
		} catch (IOException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, path.toString(), id);
		} catch (FsException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, path.toString(), id);
		}
		if (ptr == null) {
			throw new MetaDataException(PATH_NOT_FOUND, path.toString(), id);
		}
		return new Object[] { fs, ptr };
	}

	public FsObject openFSObject(List<String> path) throws MetaDataException {
		Object[] r = resolve(path);
		FileSystem fs = (FileSystem) r[0];
		InodePtr ptr = (InodePtr) r[1];
		try {
			return fs.getObjectUsingCache(ptr, fs.getInode(ptr));
		} catch (IOException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, path.toString(), id);
		} catch (FsException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, path.toString(), id);
		}
	}

	public Inode openFSInode(List<String> path) throws MetaDataException {
		Object[] r = resolve(path);
		try {
			return ((FileSystem) r[0]).getInode((InodePtr) r[1]);
		} catch (IOException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, path.toString(), id);
		} catch (FsException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, path.toString(), id);
		}
	}

	/**
	 * The inode an entry of the directory at parentPath points to, read
	 * without walking the path again.
	 */
	public Inode openFSInodeFast(List<String> parentPath, InodePtr inodePtr) throws MetaDataException {
		int[] mountLength = new int[1];
		RecoveryPointMembership rpm = findMember(parentPath, mountLength);
		FileSystem fs = rpm == null ? getFakeFileSystem() : openFileSystem(rpm);
		try {
			return fs.getInode(inodePtr);
		} catch (IOException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, parentPath.toString(), id);
		} catch (FsException e) {
			throw new MetaDataException(e, COULD_NOT_READ_PATH, parentPath.toString(), id);
		}
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RecoveryPoint)) {
			return false;
		}
		RecoveryPoint other = (RecoveryPoint) obj;
		return id != null && id.equals(other.id);
	}
}
