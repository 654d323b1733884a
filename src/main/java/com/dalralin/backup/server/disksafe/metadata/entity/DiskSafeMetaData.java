/*
 * Keeps a disk safe's settings in one JPA entity row and, once attached to an EntityManager, reads
 * and changes the safe's devices, recovery points, partition-table sectors, block-store usage and
 * MySQL catalogue rows. The static create and open get or build the directory's
 * EntityManagerFactory, make an EntityManager and attach it together with a DBContext, an EAO and
 * a lock holder; close(File) unregisters that factory and shuts its database down. Each setter
 * changes fields and then merges them in a transaction of its own. Recovery points are handed out
 * holding a lock tried, without waiting, from the lock holder.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore3;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.SharedBlockStore;
import com.dalralin.backup.server.disksafe.metadata.DBContext;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAO;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAOFactory;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.IDiskSafeLockHolder;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.MetaDataManagerImpl;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabasePK;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedurePK;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraintPK;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndexPK;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTablePK;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTriggerPK;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseViewPK;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Query;

import mazz.i18n.annotation.I18NMessage;

/**
 * The settings of a disk safe, the one row of its metadata database, and
 * the entry to the rest of it: devices, recovery points and the MySQL
 * metadata. A disk safe is a directory holding the metadata database
 * ({@value #METADATA_DIR}) and a block store per device.
 * <p>
 * {@link #create}, {@link #open} and {@link #close(File)} manage the disk
 * safe's database; the instance they hand out has an EntityManager of its
 * own until {@link #close()}.
 */
@Entity
public class DiskSafeMetaData implements Serializable {
    static final long serialVersionUID = 1L;

    public static final String METADATA_DIR = "metadata";

    /**
     * open refuses metadata whose stored version is above this number, and a new settings row
     * takes it as its version.
     */
    public static final int CURRENT_VERSION = 1;

    @I18NMessage("A disk safe already exists at {0}")
    public static final String DISK_SAFE_ALREADY_EXISTS = "Errors.Metadata.disk-safe-already-exists";

    @I18NMessage("Could not create disk safe at {0}")
    public static final String COULD_NOT_CREATE_DISK_SAFE = "Errors.Metadata.could-not-create-disk-safe";

    @I18NMessage("No disk safe found at {0}")
    public static final String NO_DISK_SAFE = "Errors.Metadata.no-disk-safe-found";

    @I18NMessage("Could not open disk safe at {0}")
    public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Metadata.could-not-open-disk-safe";

    @I18NMessage("The metadata of the disk safe at {0} has a format this version of the software cannot read")
    public static final String INCOMPATIBLE_METADATA = "Errors.Metadata.incompatible-metadata-format";

    @I18NMessage("The metadata of the disk safe at {0} is of version {1}, newer than this server reads ({2})")
    public static final String NEWER_METADATA_VERSION = "Errors.Metadata.newer-metadata-version";

    @I18NMessage("Recovery point {0} not found")
    public static final String RECOVERY_POINT_NOT_FOUND = "Errors.Metadata.recovery-point-not-found";

    @I18NMessage("Recovery point {0} is being written or deleted")
    public static final String RECOVERY_POINT_IN_USE = "Errors.Metadata.recovery-point-in-use";

    @I18NMessage("Another backup is writing to the disk safe")
    public static final String DISK_SAFE_BEING_WRITTEN = "Errors.Metadata.disk-safe-being-written";

    @I18NMessage("Device already exists in disk safe")
    public static final String DEVICE_ALREADY_EXISTS = "Errors.Metadata.device-already-exists-in-disk-safe";

    @I18NMessage("Device {0} does not exist in disk safe")
    public static final String DEVICE_DOES_NOT_EXIST = "Errors.Metadata.device-does-not-exist-in-disk-safe";

    @I18NMessage("Could not save disk safe settings")
    public static final String COULD_NOT_SAVE_SETTINGS = "Errors.Metadata.could-not-save-disk-safe-settings";

    @I18NMessage("Could not read the block store of device {0}")
    public static final String COULD_NOT_READ_BLOCK_STORE = "Errors.Metadata.could-not-read-block-store";

    /** The factories of the open disk safes' databases, by disk safe directory. */
    private static final Map<File, EntityManagerFactory> factories = new HashMap<File, EntityManagerFactory>();

    @Id
    @GeneratedValue
    private Long id;

    @Column
    private Integer version = CURRENT_VERSION;

    @Column
    private EncryptionType encryptionType = EncryptionType.NONE;

    @Column
    private String encryptedKey;

    /**
     * A new disk safe compresses with ZLIB at level 1 until setCompression or mergeSettings
     * changes it.
     */
    @Column
    private CompressionType compType = CompressionType.ZLIB;

    @Column
    private Integer compLevel = 1;

    /**
     * A new disk safe backs up every found device and the partition tables, but not unmounted
     * devices.
     */
    @Column
    private Boolean backupAllFoundDevices = true;

    @Column
    private Boolean backupUnmountedDevices = false;

    @Column
    private Boolean backupPartitionTables = true;

    @Column
    private String lastKnownDiskSafeName;

    /**
     * The UUID is embedded with its two halves in the columns agentIDLeast and agentIDMost; the
     * policy and volume IDs below are embedded the same way and need column names of their own so
     * the three don't clash.
     */
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "agentIDLeast")),
        @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "agentIDMost"))
    })
    private UUID lastAssociatedAgentID;

    @Column
    private String lastAssociatedAgentHostname;

    @Column
    private Integer lastAssociatedAgentPort;

    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "policyIDLeast")),
        @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "policyIDMost"))
    })
    private UUID lastAssociatedPolicyID;

    @Column
    private String lastAssociatedPolicyName;

    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "volumeIDLeast")),
        @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "volumeIDMost"))
    })
    private UUID lastAssociatedVolumeID;

    @Column
    private String lastAssociatedVolumeName;

    /**
     * These transient fields are set only by attach and are never persisted, so they stay null on
     * any instance that did not come through create or open.
     */
    private transient DBContext dbContext;
    private transient DiskSafeMetaDataEAO eao;
    private transient IDiskSafeLockHolder lockHolder;
    /**
     * True from attach until close(); close() checks it, so a second call does nothing.
     */
    private transient boolean open = false;

    public DiskSafeMetaData() {
    }

    /**
     * Synchronized on the class, the same lock close(File) takes, so for one File key a factory is
     * never built twice nor removed while it is being looked up. The create flag matters only when
     * no factory is registered yet; a registered one is returned whatever the flag. Keys are File
     * objects, which compare by path.
     */
    private static synchronized EntityManagerFactory getFactory(File dsDir, boolean create) {
        EntityManagerFactory emf = factories.get(dsDir);
        if (emf == null) {
            emf = MetaDataManagerImpl.createEntityManagerFactory(new File(dsDir, METADATA_DIR), create);
            factories.put(dsDir, emf);
        }
        return emf;
    }

    private void attach(File dsDir, EntityManagerFactory emf, EntityManager em, IDiskSafeLockHolder lockHolder) {
        // The DBContext gets both the disk safe directory and its metadata subdirectory;
        // getDiskSafePath reads the first back.
        this.dbContext = new DBContext(dsDir, new File(dsDir, METADATA_DIR), emf, em);
        this.eao = DiskSafeMetaDataEAOFactory.create(em);
        this.lockHolder = lockHolder;
        this.open = true;
    }

    /**
     * Creates a disk safe in the directory: its metadata database with the
     * settings row.
     */
    public static DiskSafeMetaData create(File dsDir, EncryptionType encType, IDiskSafeLockHolder lockHolder)
            throws MetaDataException {
        // Any existing metadata entry, file or directory, counts as a disk safe, so create never
        // writes over one.
        if (new File(dsDir, METADATA_DIR).exists()) {
            throw new MetaDataException(DISK_SAFE_ALREADY_EXISTS, dsDir.getPath());
        }
        // mkdirs runs only when dsDir is not a directory; if dsDir is a plain file, both tests
        // fail and creation stops with COULD_NOT_CREATE_DISK_SAFE.
        if (!dsDir.isDirectory() && !dsDir.mkdirs()) {
            throw new MetaDataException(COULD_NOT_CREATE_DISK_SAFE, dsDir.getPath());
        }
        EntityManager em = null;
        try {
            EntityManagerFactory emf = getFactory(dsDir, true);
            em = emf.createEntityManager();
            DiskSafeMetaData md = new DiskSafeMetaData();
            md.encryptionType = encType;
            // The settings row is committed in its own transaction on the new EntityManager,
            // before the instance is attached and returned.
            em.getTransaction().begin();
            DiskSafeMetaDataEAOFactory.create(em).createMetaData(md);
            em.getTransaction().commit();
            md.attach(dsDir, emf, em, lockHolder);
            return md;
        } catch (RuntimeException e) {
            if (em != null) {
                em.close();
            }
            close(dsDir);
            throw new MetaDataException(e, COULD_NOT_CREATE_DISK_SAFE, dsDir.getPath());
        }
    }

    /**
     * Opens the disk safe in the directory.
     */
    public static DiskSafeMetaData open(File dsDir, IDiskSafeLockHolder lockHolder) throws MetaDataException {
        // Only the presence of the metadata directory is checked here; whether it holds a readable
        // database shows in the version read below.
        if (!new File(dsDir, METADATA_DIR).isDirectory()) {
            throw new MetaDataException(NO_DISK_SAFE, dsDir.getPath());
        }
        EntityManager em = null;
        try {
            EntityManagerFactory emf = getFactory(dsDir, false);
            em = emf.createEntityManager();
            DiskSafeMetaDataEAO eao = DiskSafeMetaDataEAOFactory.create(em);
            // The version read picks the error: -2 gives INCOMPATIBLE_METADATA, any other negative
            // gives COULD_NOT_OPEN_DISK_SAFE, and a value above CURRENT_VERSION gives
            // NEWER_METADATA_VERSION. For example, a stored 2 against CURRENT_VERSION 1 reports
            // both numbers. Only 0 and 1 pass.
            int version = eao.getMetaDataVersion();
            if (version == -2) {
                throw new MetaDataException(INCOMPATIBLE_METADATA, dsDir.getPath());
            }
            if (version < 0) {
                throw new MetaDataException(COULD_NOT_OPEN_DISK_SAFE, dsDir.getPath());
            }
            if (version > CURRENT_VERSION) {
                throw new MetaDataException(NEWER_METADATA_VERSION, dsDir.getPath(), version, CURRENT_VERSION);
            }
            DiskSafeMetaData md = eao.openMetaData();
            md.attach(dsDir, emf, em, lockHolder);
            return md;
        } catch (MetaDataException e) {
            em.close();
            throw e;
        } catch (RuntimeException e) {
            if (em != null) {
                em.close();
            }
            close(dsDir);
            throw new MetaDataException(e, COULD_NOT_OPEN_DISK_SAFE, dsDir.getPath());
        }
    }

    /**
     * Closes the disk safe's database.
     */
    public static void close(File dsDir) {
        EntityManagerFactory emf;
        // The factory is removed under the class lock, as getFactory uses it, and closed outside
        // that lock. The database is shut down only when a factory was registered, so a second
        // call does nothing.
        synchronized (DiskSafeMetaData.class) {
            emf = factories.remove(dsDir);
        }
        if (emf != null) {
            emf.close();
            MetaDataManagerImpl.shutdownDatabase(new File(dsDir, METADATA_DIR));
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Closes this instance's EntityManager.
     */
    public void close() {
        // Closing twice is harmless. Any transaction still open on dbContext is rolled back first,
        // so unsaved work is dropped; the factory stays registered until close(File).
        if (!open) {
            return;
        }
        dbContext.rollback();
        dbContext.getEm().close();
        open = false;
    }

    public File getDiskSafePath() {
        return dbContext.getDiskSafePath();
    }

    private EntityManager em() {
        return dbContext.getEm();
    }

    /**
     * Saves the settings row (this) or a device.
     */
    private void save(Object entity) throws MetaDataException {
        // The settings row and devices both go through merge, which copies the object's state into
        // the persistence context. On a runtime failure the transaction is rolled back and
        // COULD_NOT_SAVE_SETTINGS is thrown, but fields already set on the object in memory keep
        // their new values.
        try {
            dbContext.begin();
            em().merge(entity);
            dbContext.commit();
        } catch (RuntimeException e) {
            dbContext.rollback();
            throw new MetaDataException(e, COULD_NOT_SAVE_SETTINGS);
        }
    }

    // ---- settings

    public Integer getVersion() {
        return version;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public boolean isEncrypted() {
        // A null encryption type counts as unencrypted, the same as NONE.
        return encryptionType != null && encryptionType != EncryptionType.NONE;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public CompressionType getCompType() {
        return compType;
    }

    public Integer getCompLevel() {
        return compLevel;
    }

    public void setCompression(CompressionType compType, Integer compLevel) throws MetaDataException {
        this.compType = compType;
        this.compLevel = compLevel;
        save(this);
    }

    public Boolean getBackupAllFoundDevices() {
        return backupAllFoundDevices;
    }

    public void setBackupAllFoundDevices(Boolean backupAllFoundDevices) throws MetaDataException {
        this.backupAllFoundDevices = backupAllFoundDevices;
        save(this);
    }

    public Boolean getBackupUnmountedDevices() {
        return backupUnmountedDevices;
    }

    public void setBackupUnmountedDevices(Boolean backupUnmountedDevices) throws MetaDataException {
        this.backupUnmountedDevices = backupUnmountedDevices;
        save(this);
    }

    public Boolean getBackupPartitionTables() {
        return backupPartitionTables;
    }

    public void setBackupPartitionTables(Boolean backupPartitionTables) throws MetaDataException {
        this.backupPartitionTables = backupPartitionTables;
        save(this);
    }

    public String getLastKnownDiskSafeName() {
        return lastKnownDiskSafeName;
    }

    public void setLastKnownDiskSafeInfo(String lastKnownName) throws MetaDataException {
        this.lastKnownDiskSafeName = lastKnownName;
        save(this);
    }

    public UUID getLastAssociatedAgentID() {
        return lastAssociatedAgentID;
    }

    public String getLastAssociatedAgentHostname() {
        return lastAssociatedAgentHostname;
    }

    public Integer getLastAssociatedAgentPort() {
        return lastAssociatedAgentPort;
    }

    public void setLastAssociatedAgentInfo(UUID agentID, String hostname, Integer port) throws MetaDataException {
        this.lastAssociatedAgentID = agentID;
        this.lastAssociatedAgentHostname = hostname;
        this.lastAssociatedAgentPort = port;
        save(this);
    }

    public UUID getLastAssociatedPolicyID() {
        return lastAssociatedPolicyID;
    }

    public String getLastAssociatedPolicyName() {
        return lastAssociatedPolicyName;
    }

    public void setLastAssociatedPolicyInfo(UUID policyID, String policyName) throws MetaDataException {
        this.lastAssociatedPolicyID = policyID;
        this.lastAssociatedPolicyName = policyName;
        save(this);
    }

    public UUID getLastAssociatedVolumeID() {
        return lastAssociatedVolumeID;
    }

    public String getLastAssociatedVolumeName() {
        return lastAssociatedVolumeName;
    }

    public void setLastAssociatedVolumeInfo(UUID volumeID, String volumeName) throws MetaDataException {
        this.lastAssociatedVolumeID = volumeID;
        this.lastAssociatedVolumeName = volumeName;
        save(this);
    }

    /**
     * Sets the disk safe's settings and the last agent, volume and name it
     * was associated with.
     */
    public void mergeSettings(CompressionType compType, Integer compLevel, Boolean backupAllFoundDevices,
            Boolean backupUnmountedDevices, Boolean backupPartitionTables, String description, UUID agentID,
            String hostname, Integer portNumber, UUID volumeID, String volumeDescription) throws MetaDataException {
        // All eleven fields are set before a single save, so they commit or fail together; the
        // policy ID and name keep their earlier values.
        this.compType = compType;
        this.compLevel = compLevel;
        this.backupAllFoundDevices = backupAllFoundDevices;
        this.backupUnmountedDevices = backupUnmountedDevices;
        this.backupPartitionTables = backupPartitionTables;
        this.lastKnownDiskSafeName = description;
        this.lastAssociatedAgentID = agentID;
        this.lastAssociatedAgentHostname = hostname;
        this.lastAssociatedAgentPort = portNumber;
        this.lastAssociatedVolumeID = volumeID;
        this.lastAssociatedVolumeName = volumeDescription;
        save(this);
    }

    // ---- devices

    public Device getDevice(String uniqueID) {
        return eao.findDevice(uniqueID);
    }

    public List<Device> getAllDevices() {
        return eao.getAllDevices();
    }

    public List<Device> getNonremovedDevices() {
        return eao.getNonremovedDevices();
    }

    /**
     * Whether every device selected for backup is disabled.
     */
    public boolean allSelectedDevicesDisabled() {
        // With no nonremoved devices the loop never runs and the answer is true.
        for (Device d : getNonremovedDevices()) {
            if (d.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects a device for backup. A removed device is selected again.
     */
    public void addDevice(String uniqueID, Device.DeviceType deviceType, Device.ContentType contentType,
            boolean doFullScan) throws MetaDataException {
        Device device = getDevice(uniqueID);
        // The duplicate test runs before any transaction: a device that is present and not removed
        // is refused, while a removed one is reused as the row to update.
        if (device != null && !device.isRemoved()) {
            throw new MetaDataException(DEVICE_ALREADY_EXISTS);
        }
        dbContext.begin();
        try {
            boolean isNew = device == null;
            if (isNew) {
                device = new Device();
                device.setUniqueID(uniqueID);
            }
            device.setDeviceType(deviceType);
            device.setContentType(contentType);
            device.setEnabled(true);
            // Only a new row is persisted; an existing device is changed in place, and the commit
            // writes that change only while this EntityManager manages it.
            if (isNew) {
                em().persist(device);
            }
            dbContext.commit();
        } catch (RuntimeException e) {
            dbContext.rollback();
            throw new MetaDataException(e, COULD_NOT_SAVE_SETTINGS);
        }
    }

    /**
     * Saves a device as an agent reported it, adding it when new.
     */
    public void mergeDevice(Device device) {
        // Runs in one transaction. An unknown device is persisted as given, and enabled first when
        // it has no state. A known device takes the reported type, size, path, disk info and file
        // system properties, even when these are null, but keeps its own state unless the report
        // carries one.
        dbContext.begin();
        try {
            Device known = getDevice(device.getUniqueID());
            if (known == null) {
                if (device.getState() == null) {
                    device.setEnabled(true);
                }
                em().persist(device);
            } else {
                known.setDeviceType(device.getDeviceType());
                known.setContentType(device.getContentType());
                if (device.getState() != null) {
                    known.setState(device.getState());
                }
                known.setLastDeviceSize(device.getLastDeviceSize());
                known.setLastDevicePath(device.getLastDevicePath());
                known.setLastDiskInfo(device.getLastDiskInfo());
                known.setLastFileSystemProperties(device.getLastFileSystemProperties());
            }
            dbContext.commit();
        } catch (RuntimeException e) {
            // Runtime failures are rolled back and rethrown as they are, unlike the other device
            // methods, which wrap them in MetaDataException.
            dbContext.rollback();
            throw e;
        }
    }

    /**
     * Takes a device off the disk safe's selection; its recovery point data
     * stays.
     */
    public void removeDevice(String uniqueID) throws MetaDataException {
        Device device = getDevice(uniqueID);
        if (device == null) {
            throw new MetaDataException(DEVICE_DOES_NOT_EXIST, uniqueID);
        }
        // Only the device row changes; its memberships and sectors are not touched here.
        device.setRemoved();
        save(device);
    }

    public void setDeviceState(String uniqueID, Boolean enabled) throws MetaDataException {
        Device device = getDevice(uniqueID);
        // An unknown id fails before any transaction is begun.
        if (device == null) {
            throw new MetaDataException(DEVICE_DOES_NOT_EXIST, uniqueID);
        }
        device.setEnabled(enabled);
        save(device);
    }

    // ---- recovery points

    public Long getRecoveryPointCount() {
        // Counts by loading every nondeleted recovery point.
        return Long.valueOf(getNondeletedRecoveryPoints().size());
    }

    public List<RecoveryPoint> getNondeletedRecoveryPoints() {
        return eao.getNondeletedRecoveryPoints();
    }

    public RecoveryPoint getRecoveryPoint(Long recoveryPointID) throws MetaDataException {
        // Unlike openRecoveryPoint, this returns a DELETED point too and takes no lock.
        RecoveryPoint rp = eao.findRecoveryPoint(recoveryPointID);
        if (rp == null) {
            throw new MetaDataException(RECOVERY_POINT_NOT_FOUND, recoveryPointID);
        }
        return rp;
    }

    /**
     * Starts a new recovery point, being backed up. Only one backup writes to
     * a disk safe at a time: the point holds the disk safe's writer lock until
     * closed.
     */
    public RecoveryPoint newRecoveryPoint(RecoveryPoint.OSType osType) throws MetaDataException {
        Lock lock = lockHolder.getDiskSafeOneWriterLock(getDiskSafePath());
        // tryLock does not wait: if another backup holds the writer lock, the call fails at once.
        // On success the lock passes to the recovery point through open; on any runtime failure,
        // even one after the commit, it is unlocked here.
        if (!lock.tryLock()) {
            throw new MetaDataException(DISK_SAFE_BEING_WRITTEN);
        }
        try {
            dbContext.begin();
            RecoveryPoint rp = eao.createRecoveryPoint();
            rp.setOsType(osType);
            rp.setState(RecoveryPoint.RecoveryPointState.BACKINGUP);
            dbContext.commit();
            rp.open(this, dbContext, lock);
            return rp;
        } catch (RuntimeException e) {
            dbContext.rollback();
            lock.unlock();
            throw new MetaDataException(e, COULD_NOT_SAVE_SETTINGS);
        }
    }

    private RecoveryPoint openRecoveryPoint(Long recoveryPointID, boolean write) throws MetaDataException {
        RecoveryPoint rp = eao.findRecoveryPoint(recoveryPointID);
        // A point in state DELETED is reported as not found, like a missing one.
        if (rp == null || rp.getState() == RecoveryPoint.RecoveryPointState.DELETED) {
            throw new MetaDataException(RECOVERY_POINT_NOT_FOUND, recoveryPointID);
        }
        java.util.concurrent.locks.ReadWriteLock rw = lockHolder.getRPLock(getDiskSafePath(), recoveryPointID);
        // The chosen side of the lock for this disk safe and point is tried without waiting. A
        // held write lock blocks readers, and any holder blocks a writer, so either case gives
        // RECOVERY_POINT_IN_USE.
        Lock lock = write ? rw.writeLock() : rw.readLock();
        if (!lock.tryLock()) {
            throw new MetaDataException(RECOVERY_POINT_IN_USE, recoveryPointID);
        }
        rp.open(this, dbContext, lock);
        return rp;
    }

    /**
     * Opens a recovery point to be read; it can't be deleted until closed.
     */
    public RecoveryPoint openRecoveryPointForReading(Long recoveryPointID) throws MetaDataException {
        return openRecoveryPoint(recoveryPointID, false);
    }

    /**
     * Opens a recovery point to be deleted: nothing else may have it open.
     */
    public RecoveryPoint openRecoveryPointForDeleting(Long recoveryPointID) throws MetaDataException {
        RecoveryPoint rp = openRecoveryPoint(recoveryPointID, true);
        // DELETING is saved before the point is returned; if saving fails, the point is closed so
        // the caller never receives one it would have to close.
        rp.setState(RecoveryPoint.RecoveryPointState.DELETING);
        try {
            rp.save();
        } catch (MetaDataException e) {
            rp.close();
            throw e;
        }
        return rp;
    }

    /**
     * Ends what a backup left running in a recovery point: members still
     * incomplete failed, and the point becomes available. With
     * deleteIfEmpty a point left with no complete member is deleted.
     *
     * @return true if the point was deleted
     */
    public boolean cleanupRecoveryPoint(Long recoveryPointID, boolean deleteIfEmpty) throws MetaDataException {
        RecoveryPoint rp = eao.findRecoveryPoint(recoveryPointID);
        // An unknown id is not an error: nothing is done and false is returned.
        if (rp == null) {
            return false;
        }
        // Example: members INCOMPLETE and COMPLETE become ERROR and COMPLETE, so complete is true
        // and nothing is deleted. Two INCOMPLETE members both become ERROR and complete stays
        // false; with deleteIfEmpty their sectors are removed, both members become DELETED and so
        // does the point. A point with no memberships counts as empty. No recovery point lock is
        // taken here.
        boolean complete = false;
        try {
            dbContext.begin();
            for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
                // INCOMPLETE members turn to ERROR before the COMPLETE test, so only members that
                // had already finished count.
                if (m.getState() == MemberState.INCOMPLETE) {
                    m.setState(MemberState.ERROR);
                }
                if (m.getState() == MemberState.COMPLETE) {
                    complete = true;
                }
            }
            // Only a point still in BACKINGUP becomes AVAILABLE; any other state is left as it is.
            if (rp.getState() == RecoveryPoint.RecoveryPointState.BACKINGUP) {
                rp.setState(RecoveryPoint.RecoveryPointState.AVAILABLE);
            }
            boolean deleted = false;
            // A point already DELETED is not deleted again, so cleaning it up again returns false.
            if (deleteIfEmpty && !complete && rp.getState() != RecoveryPoint.RecoveryPointState.DELETED) {
                for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
                    for (DiskSector sector : getDiskSectors(m)) {
                        em().remove(sector);
                    }
                    m.setState(MemberState.DELETED);
                    // Each member's device loses its seed-completed mark and its most recent
                    // recovery point, whichever point these referred to.
                    m.getDevice().setSeedCompleted(null);
                    m.getDevice().setMostRecentRecoveryPoint(null);
                }
                rp.setState(RecoveryPoint.RecoveryPointState.DELETED);
                deleted = true;
            }
            // All state changes and sector removals commit together, and a runtime failure rolls
            // all of them back.
            dbContext.commit();
            return deleted;
        } catch (RuntimeException e) {
            dbContext.rollback();
            throw new MetaDataException(e, COULD_NOT_SAVE_SETTINGS);
        }
    }

    /**
     * Cleans up the recovery points a backup left running (a stop of the
     * server in the middle of it).
     *
     * @return how many there were
     */
    public int cleanupRunningRecoveryPoints() {
        int count = 0;
        // Only points in BACKINGUP are cleaned, each in a transaction of its own, so one failure
        // does not undo the others.
        for (RecoveryPoint rp : getNondeletedRecoveryPoints()) {
            if (rp.getState() == RecoveryPoint.RecoveryPointState.BACKINGUP) {
                try {
                    cleanupRecoveryPoint(rp.getId(), true);
                } catch (MetaDataException e) {
                    // counted all the same; the next open tries again
                }
                count++;
            }
        }
        return count;
    }

    public Collection<DiskSector> getDiskSectors(RecoveryPointMembership membership) {
        // Sectors are matched by recovery point id and device unique id rather than by the
        // membership row, and come back in ascending sector number.
        Query q = em().createQuery("SELECT s FROM DiskSector AS s WHERE s.recoveryPointMembership.recoveryPoint.id = ?1"
                + " AND s.recoveryPointMembership.device.uniqueID = ?2 ORDER BY s.sectorNum");
        q.setParameter(1, membership.getRecoveryPoint().getId());
        q.setParameter(2, membership.getUniqueID());
        return q.getResultList();
    }

    // ---- block stores

    /**
     * Starts vacuuming the block store of a device.
     */
    public VacuumHandle startVacuum(String deviceUniqueID) throws MetaDataException {
        // The block store borrowed from the manager is handed to the VacuumHandle, whose close
        // returns it, so each handle must be closed.
        BlockStoreId bsID = new BlockStoreId(getDiskSafePath(), deviceUniqueID);
        try {
            BlockStore3 blockStore = BlockStoreManager.getInstance().getBlockStore(bsID);
            return new VacuumHandle(bsID, blockStore);
        } catch (BlockStoreException e) {
            throw new MetaDataException(e, COULD_NOT_READ_BLOCK_STORE, deviceUniqueID);
        }
    }

    private static long sizeOf(File f) {
        // Sums file lengths recursively; a directory whose listing cannot be read adds 0, and a
        // missing path adds 0 because File.length returns 0 for it.
        if (f.isDirectory()) {
            long size = 0;
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    size += sizeOf(c);
                }
            }
            return size;
        }
        return f.length();
    }

    /**
     * The bytes the disk safe's files take.
     */
    public Long getSizeInBytes() {
        return sizeOf(getDiskSafePath());
    }

    /**
     * The disk safe's size: its files, the blocks its block stores hold and
     * their pages, used and free.
     */
    public DiskSafeSizeStats getSizeStats() throws MetaDataException {
        // Devices whose block store file does not exist are skipped; removed devices are otherwise
        // included. Byte totals multiply each store's page counts by that store's own page size,
        // so 1000 pages of 4096 bytes add 4,096,000 to pageBytes. Each store is returned in the
        // finally, and the first BlockStoreException ends the whole call.
        long blocks = 0, blockBytes = 0, freePages = 0, freePageBytes = 0, pages = 0, pageBytes = 0;
        for (Device d : getAllDevices()) {
            BlockStoreId bsID = new BlockStoreId(getDiskSafePath(), d.getUniqueID());
            if (!bsID.getFile().exists()) {
                continue;
            }
            try {
                BlockStore3 blockStore = BlockStoreManager.getInstance().getBlockStore(bsID);
                try {
                    SharedBlockStore.SpaceUsage usage = blockStore.getHeaderStats();
                    long pageSize = blockStore.getPageSize();
                    long free = blockStore.getFreeListCount();
                    long count = blockStore.getPageCount();
                    blocks += usage.getBlocksInStore();
                    blockBytes += usage.getBlockBytesInStore();
                    freePages += free;
                    freePageBytes += free * pageSize;
                    pages += count;
                    pageBytes += count * pageSize;
                } finally {
                    BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
                }
            } catch (BlockStoreException e) {
                throw new MetaDataException(e, COULD_NOT_READ_BLOCK_STORE, d.getUniqueID());
            }
        }
        // The file total comes from a fresh walk of the whole disk safe directory, metadata
        // included, made after the block stores were read.
        return new DiskSafeSizeStats(getSizeInBytes(), blocks, blockBytes, freePages, freePageBytes, pages,
                pageBytes);
    }

    // ---- MySQL metadata

    private <T> List<T> list(String jql, Object... params) {
        // Parameters are bound by position from ?1, in the order given. The untyped result list is
        // returned as List<T>, so its element type is right only if it matches the query's select
        // clause.
        Query q = em().createQuery(jql);
        for (int i = 0; i < params.length; i++) {
            q.setParameter(i + 1, params[i]);
        }
        return q.getResultList();
    }

    public List<Database> getDatabases(DatabaseInstance instance) {
        // Database rows are matched on the instance part of their composite id; getDatabaseIDs
        // selects the same rows but returns only their keys.
        return list("SELECT d FROM Database AS d WHERE d.id.databaseInstance = ?1", instance);
    }

    public List<DatabasePK> getDatabaseIDs(DatabaseInstance instance) {
        return list("SELECT d.id FROM Database AS d WHERE d.id.databaseInstance = ?1", instance);
    }

    public Database getDatabase(DatabasePK pk) {
        // EntityManager.find returns null when no row has this key, and the other find-based
        // getters below do the same.
        return em().find(Database.class, pk);
    }

    public List<DatabaseTable> getTables(Database db) {
        // Tables, views and stored procedures are found through the database part of their
        // composite ids.
        return list("SELECT t FROM DatabaseTable AS t WHERE t.id.database = ?1", db);
    }

    public List<DatabaseTablePK> getTableIDs(Database db) {
        return list("SELECT t.id FROM DatabaseTable AS t WHERE t.id.database = ?1", db);
    }

    public DatabaseTable getTable(DatabaseTablePK pk) {
        return em().find(DatabaseTable.class, pk);
    }

    public List<DatabaseView> getViews(Database db) {
        return list("SELECT v FROM DatabaseView AS v WHERE v.id.database = ?1", db);
    }

    public List<DatabaseViewPK> getViewIDs(Database db) {
        return list("SELECT v.id FROM DatabaseView AS v WHERE v.id.database = ?1", db);
    }

    public DatabaseView getView(DatabaseViewPK pk) {
        return em().find(DatabaseView.class, pk);
    }

    public List<DatabaseStoredProcedure> getStoredProcedures(Database db) {
        return list("SELECT p FROM DatabaseStoredProcedure AS p WHERE p.id.database = ?1", db);
    }

    public List<DatabaseStoredProcedurePK> getStoredProcedureIDs(Database db) {
        return list("SELECT p.id FROM DatabaseStoredProcedure AS p WHERE p.id.database = ?1", db);
    }

    public DatabaseStoredProcedure getStoredProcedure(DatabaseStoredProcedurePK pk) {
        return em().find(DatabaseStoredProcedure.class, pk);
    }

    public List<DatabaseTableConstraint> getConstraints(DatabaseTable table) {
        // Constraints, indexes and triggers are found through the table part of their composite
        // ids.
        return list("SELECT c FROM DatabaseTableConstraint AS c WHERE c.id.table = ?1", table);
    }

    public List<DatabaseTableConstraintPK> getConstraintIDs(DatabaseTable table) {
        return list("SELECT c.id FROM DatabaseTableConstraint AS c WHERE c.id.table = ?1", table);
    }

    public DatabaseTableConstraint getConstraint(DatabaseTableConstraintPK pk) {
        return em().find(DatabaseTableConstraint.class, pk);
    }

    public List<DatabaseTableIndex> getIndexes(DatabaseTable table) {
        return list("SELECT i FROM DatabaseTableIndex AS i WHERE i.id.table = ?1", table);
    }

    public List<DatabaseTableIndexPK> getIndexIDs(DatabaseTable table) {
        return list("SELECT i.id FROM DatabaseTableIndex AS i WHERE i.id.table = ?1", table);
    }

    public DatabaseTableIndex getIndex(DatabaseTableIndexPK pk) {
        return em().find(DatabaseTableIndex.class, pk);
    }

    public List<DatabaseTableTrigger> getTriggers(DatabaseTable table) {
        return list("SELECT t FROM DatabaseTableTrigger AS t WHERE t.id.table = ?1", table);
    }

    public List<DatabaseTableTriggerPK> getTriggerIDs(DatabaseTable table) {
        return list("SELECT t.id FROM DatabaseTableTrigger AS t WHERE t.id.table = ?1", table);
    }

    public DatabaseTableTrigger getTrigger(DatabaseTableTriggerPK pk) {
        return em().find(DatabaseTableTrigger.class, pk);
    }
}
