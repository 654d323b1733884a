/*
 * Gives server code one static entry point for working with disk safes, where each disk safe is a
 * persisted DiskSafePointer row plus metadata that DiskSafeManager keeps on disk. Most operations
 * follow the same steps: check the pointer's open flag, borrow a DiskSafeMetaData with
 * openDiskSafe, make one call on it, and hand it back with returnDiskSafe in a finally block,
 * wrapping MetaDataException or PersistenceException in a DiskSafeException that carries one of
 * the message keys below. Reads from a recovery point open a RecoveryPoint from that borrowed
 * metadata and close it before the metadata goes back. Lifecycle methods combine a metadata step,
 * an EntityManagerFacade write and an EventFacade event in a fixed order. Converters between
 * DeviceProto/CommonProto messages and metadata entities, and queries for pointers and policy
 * tasks, make up the rest.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSector;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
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
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.pojo.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.util.partitiontable.IPartitionEntry;
import com.dalralin.util.partitiontable.IPartitionTable;
import com.dalralin.util.partitiontable.MapSectorReader;
import com.dalralin.util.partitiontable.PartitionTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeFacade {

    /**
     * Only getFileSystemEntries and openAndImport use this logger. Both record a problem and carry
     * on instead of throwing.
     */
    private static final Logger logger = LoggerFactory.getLogger(DiskSafeFacade.class);

    protected static EntityManagerFacade emf = null;

    @I18NMessage("Could not read disk safe meta data for Disk Safe ''{0}''")
    public static final String COULD_NOT_READ_DISK_SAFE_METADATA = "Errors.Main.could-not-read-disk-safe-metadata";

    @I18NMessage("Could not create disk safe")
    public static final String COULD_NOT_CREATE_DISK_SAFE = "Errors.Main.could-not-create-disk-safe";

    @I18NMessage("Could not open disk safe")
    public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe";

    @I18NMessage("Could not delete disk safe")
    public static final String COULD_NOT_DELETE_DISK_SAFE = "Errors.Main.could-not-delete-disk-safe";

    @I18NMessage("Could not add device to disk safe")
    public static final String COULD_NOT_ADD_DEVICE_TO_DISK_SAFE = "Errors.Main.could-not-add-device-to-disk-safe";

    @I18NMessage("Could not disable device")
    public static final String COULD_NOT_DISABLE_DEVICE = "Errors.Main.could-not-disable-device";

    @I18NMessage("Could not close disk safe")
    public static final String COULD_NOT_CLOSE_DISK_SAFE = "Errors.Main.could-not-close-disk-safe";

    @I18NMessage("Device already exists in disk safe")
    public static final String DEVICE_ALREADY_EXISTS_IN_DISK_SAFE = "Errors.Main.device-already-exists-in-disk-safe";

    @I18NMessage("Could not change compression settings")
    public static final String COULD_NOT_CHANGE_COMPRESSION_SETTINGS = "Errors.Main.could-not-change-compression-settings";

    @I18NMessage("Could not remove device from disk safe")
    public static final String COULD_NOT_REMOVE_DEVICE_FROM_DISK_SAFE = "Errors.Main.could-not-remove-device-from-disk-safe";

    @I18NMessage("Could not update disk safe information")
    public static final String COULD_NOT_UPDATE_DISK_SAFE_INFO = "Errors.Main.could-not-update-disk-safe-info";

    @I18NMessage("Could not update agent information")
    public static final String COULD_NOT_UPDATE_AGENT_INFO = "Errors.Main.could-not-update-agent-info";

    @I18NMessage("Could not update policy information")
    public static final String COULD_NOT_UPDATE_POLICY_INFO = "Errors.Main.could-not-update-policy-info";

    @I18NMessage("Could not update volume information")
    public static final String COULD_NOT_UPDATE_VOLUME_INFO = "Errors.Main.could-not-update-volume-info";

    @I18NMessage("Disk safe is closed")
    public static final String DISK_SAFE_IS_CLOSED = "Errors.Main.disk-safe-is-closed";

    @I18NMessage("Could not read recovery point")
    public static final String COULD_NOT_READ_RECOVERY_POINT = "Errors.Main.could-not-read-recovery-point";

    @I18NMessage("Could not get file system")
    public static final String COULD_NOT_GET_FILESYSTEM = "Errors.Main.could-not-get-filesystem";

    /**
     * {0} receives the path string exactly as the caller passed it, before it is split into
     * elements.
     */
    @I18NMessage("{0} is not a directory")
    public static final String PATH_IS_NOT_A_DIRECTORY = "Errors.Main.path-is-not-a-directory";

    /**
     * Thrown by getDirectoryEntries, with {0} set to the child's file name. It aborts the whole
     * listing.
     */
    @I18NMessage("Could not read inode for file ({0})")
    public static final String COULD_NOT_READ_INODE_FOR_FILE = "Errors.Main.could-not-read-inode-for-file";

    /**
     * Used only for logging in getFileSystemEntries: {0} is the child name and {1} the parent
     * directory path. The failing entry is skipped, not thrown.
     */
    @I18NMessage("Could not read inode for file ({0}) in directory ({1})")
    public static final String COULD_NOT_READ_INODE_FOR_FILE_IN_DIRECTORY = "Errors.Main.could-not-read-inode-for-file-in-directory";

    @I18NMessage("Could not remove disk safe")
    public static final String COULD_NOT_REMOVE_DISK_SAFE = "Errors.Main.could-not-remove-disk-safe";

    @I18NMessage("Could not merge recovery points")
    public static final String COULD_NOT_MERGE_RECOVERY_POINTS = "Errors.Main.could-not-merge-recovery-points";

    /**
     * Thrown by mergeRecoveryPoints when the merge would leave the disk safe with no recovery
     * point.
     */
    @I18NMessage("Cannot remove last recovery point")
    public static final String CANNOT_REMOVE_LAST_RECOVERY_POINT = "Errors.Main.cannot-remove-last-recovery-point";

    /**
     * {0} is the recovery point ID and {1} the pointer's description, not its path. The unlock key
     * below takes the same arguments.
     */
    @I18NMessage("Could not lock recovery point #{0} in disk safe ({1})")
    public static final String COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-lock-recovery-point-in-disk-safe";

    @I18NMessage("Could not unlock recovery point #{0} in disk safe ({1})")
    public static final String COULD_NOT_UNLOCK_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-unlock-recovery-point-in-disk-safe";

    @I18NMessage("Could not open recovery point #{0} in disk safe ({1})")
    public static final String COULD_NOT_OPEN_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-open-recovery-point-in-disk-safe";

    /**
     * Thrown by isDiskSafeDirectory when an existing directory cannot be listed.
     */
    @I18NMessage("IO error reading directory \"{0}\"")
    public static final String IO_ERROR_READING_DIRECTORY = "Errors.DiskSafe.io-error-reading-directory";

    @I18NMessage("Could not read size stats from disk safe")
    public static final String COULD_NOT_READ_SIZE_STATS_FROM_DISK_SAFE = "Errors.Main.could-not-read-size-stats-from-disk-safe";

    @I18NMessage("Could not read databases from disk safe")
    public static final String COULD_NOT_READ_DATABASES_FROM_DISK_SAFE = "Errors.Main.could-not-read-databases-from-disk-safe";

    @I18NMessage("Could not read database from disk safe")
    public static final String COULD_NOT_READ_DATABASE_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-from-disk-safe";

    @I18NMessage("Could not read database tables from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-tables-from-disk-safe";

    @I18NMessage("Could not read database table from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-from-disk-safe";

    @I18NMessage("Could not read database views from disk safe")
    public static final String COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-views-from-disk-safe";

    @I18NMessage("Could not read database view from disk safe")
    public static final String COULD_NOT_READ_DATABASE_VIEW_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-view-from-disk-safe";

    @I18NMessage("Could not read database stored procedures from disk safe")
    public static final String COULD_NOT_READ_DATABASE_STORED_PROCEDURES_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-stored-procedures-from-disk-safe";

    @I18NMessage("Could not read database stored procedure from disk safe")
    public static final String COULD_NOT_READ_DATABASE_STORED_PROCEDURE_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-stored-procedure-from-disk-safe";

    @I18NMessage("Could not read database table constraints from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-constraints-from-disk-safe";

    @I18NMessage("Could not read database table constraint from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_CONSTRAINT_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-constraint-from-disk-safe";

    @I18NMessage("Could not read database table indexes from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-indexes-from-disk-safe";

    @I18NMessage("Could not read database table index from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_INDEX_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-index-from-disk-safe";

    @I18NMessage("Could not read database table triggers from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-triggers-from-disk-safe";

    @I18NMessage("Could not read database table trigger from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_TRIGGER_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-trigger-from-disk-safe";

    /**
     * Logged at info level by openAndImport. {0} is the agent ID found in the metadata and {1} the
     * pointer description. The import continues without that agent.
     */
    @I18NMessage("Could not locate Agent ({0}) while importing DiskSafe ({1})")
    public static final String COULD_NOT_LOCATE_AGENT_ON_IMPORT = "Messages.Main.could-not-locate-agent-on-import";

    @I18NMessage("Could not change partition table settings")
    public static final String COULD_NOT_CHANGE_PARTITION_TABLE_SETTINGS = "Errors.Main.could-not-change-partition-table-settings";

    @I18NMessage("Could not change disk safe settings")
    public static final String COULD_NOT_CHANGE_DISK_SAFE_SETTINGS = "Errors.Main.could-not-change-disk-safe-settings";

    @I18NMessage("Device does not exist in disk safe")
    public static final String DEVICE_DOES_NOT_EXIST_IN_DISK_SAFE = "Errors.Main.device-does-not-exist-in-disk-safe";

    @I18NMessage("Device does not exist in recovery point")
    public static final String DEVICE_DOES_NOT_EXIST_IN_RECOVERY_POINT = "Errors.Main.device-does-not-exist-in-recovery-point";

    /**
     * Wraps the IOException that partition table parsing throws in getPartitionTableEntries.
     */
    @I18NMessage("Failed to read partition tables for device")
    public static final String FAILED_TO_READ_PARTITION_TABLES_FOR_DEVICE = "Errors.Main.failed-to-read-partition-tables-for-device";

    /**
     * Creates the on-disk store with its encryption type, then writes compression and backup
     * settings, the description and the last known agent and volume into the new metadata. Only
     * after that does it persist the pointer and fire the creation event. Agent or volume may be
     * null; each field taken from a null one is passed as null. No other method in this class
     * takes an encryption type, so within this facade it is chosen here only.
     */
    public static void createDiskSafe(
            final DiskSafePointer pointer,
            final EncryptionType encType,
            final CompressionType compType,
            final Integer compLevel,
            final Boolean backupAllFoundDevices,
            final Boolean backupUnmountedDevices,
            final Boolean backupPartitionTables,
            final Agent lastKnownAgent,
            final Volume lastKnownVolume
    ) throws DiskSafeException {
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            // createDiskSafe hands back metadata that must be returned just like metadata from
            // openDiskSafe. If it throws, metaData stays null and the finally block skips the
            // return.
            metaData = dsm.createDiskSafe(diskSafeDir, encType);
            metaData.mergeSettings(
                    compType, compLevel,
                    backupAllFoundDevices,
                    backupUnmountedDevices,
                    backupPartitionTables,
                    pointer.getDescription(),
                    (lastKnownAgent != null) ? lastKnownAgent.getId() : null,
                    (lastKnownAgent != null) ? lastKnownAgent.getHostname() : null,
                    (lastKnownAgent != null) ? lastKnownAgent.getPortNumber() : null,
                    (lastKnownVolume != null) ? lastKnownVolume.getId() : null,
                    (lastKnownVolume != null) ? lastKnownVolume.getName() : null
            );
            // The pointer row is written only after the metadata write succeeded, so a metadata
            // failure never leaves a row behind. The event is fired after persistence, so
            // listeners receive a pointer that is already stored.
            EntityManagerFacade.persistPOJO(pointer);

            EventFacade.fireDiskSafeCreated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CREATE_DISK_SAFE);
        } catch (PersistenceException pe) {
            throw new DiskSafeException(pe, COULD_NOT_CREATE_DISK_SAFE);
        } finally {
            // The null guard matters because a failure inside createDiskSafe leaves nothing to
            // return to the manager.
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Lists the devices the metadata does not mark as removed. The open check runs before any disk
     * access, and a read failure reports the pointer's disk safe path.
     */
    public static List<Device> getDevicesForDiskSafe(final DiskSafePointer pointer) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            // The return sits inside try, so the finally block still hands the metadata back
            // before the caller receives the list. Every accessor in this class relies on this
            // pattern.
            return metaData.getNonremovedDevices();
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, com.dalralin.backup.server.facade.DiskSafeFacade.COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Checks only that the pointer is open and then answers true. The stored backupAllFoundDevices
     * setting is read by getDiskSafeData, not here.
     */
    public static Boolean backupAllDevices(DiskSafePointer pointer) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        return true;
    }

    /**
     * Entry point for device descriptions received in DeviceProto form. The wire enums are
     * converted, then the call is handed to the ID-based overload, which does the metadata work.
     */
    public static void addDeviceToDiskSafe(
            final DiskSafePointer pointer,
            final DeviceProto.DeviceInfo deviceInfo,
            final Boolean doFullScan
    ) throws DiskSafeException {

        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        // Wire values that the converters do not list become UNKNOWN instead of causing an error,
        // so a device of an unrecognised kind is still added.
        Device.DeviceType deviceType = com.dalralin.backup.server.facade.DiskSafeFacade.convertDeviceType(deviceInfo.getDeviceType());
        Device.ContentType contentType = com.dalralin.backup.server.facade.DiskSafeFacade.convertContentType(deviceInfo.getContentType());

        // The delegate repeats the open check, opens and returns the metadata, and wraps failures
        // with the add-device key.
        addDeviceToDiskSafe(pointer, deviceInfo.getContentId(), deviceType, contentType, doFullScan);
        EventFacade.fireDiskSafeUpdated(pointer);
    }

    /**
     * Hands a complete Device entity to the metadata's mergeDevice. A failure is reported with the
     * same message key as adding a device.
     */
    public static void mergeDevice(
            final DiskSafePointer pointer,
            final Device device
    ) throws DiskSafeException {

        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.mergeDevice(device);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_ADD_DEVICE_TO_DISK_SAFE);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }


    /**
     * Adds a device by its unique ID and types to the metadata, then fires an update event while
     * the metadata is still borrowed. The event is skipped when addDevice throws.
     */
    public static void addDeviceToDiskSafe(
            final DiskSafePointer pointer,
            final String uniqueID,
            final Device.DeviceType deviceType,
            final Device.ContentType contentType,
            final Boolean doFullScan
    ) throws DiskSafeException {

        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            // doFullScan must be non-null. booleanValue() on null throws NullPointerException
            // after openDiskSafe has succeeded; because this happens inside try, the finally block
            // still returns the metadata, but the exception itself is not wrapped.
            metaData.addDevice(uniqueID, deviceType, contentType, doFullScan.booleanValue());
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_ADD_DEVICE_TO_DISK_SAFE);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Only the device's unique ID reaches the metadata; every other field of the passed Device is
     * ignored.
     */
    public static void removeDeviceFromDiskSafe(
            final DiskSafePointer pointer,
            final Device device
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.removeDevice(device.getUniqueID());
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_REMOVE_DEVICE_FROM_DISK_SAFE);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Convenience overload that uses only the device's unique ID.
     */
    public static void disableDevice(DiskSafePointer pointer, Device device) throws DiskSafeException {
        disableDevice(pointer, device.getUniqueID());
    }

    /**
     * Passes a fixed false to setDeviceState, so it shares that method's open check and error
     * wrapping.
     */
    public static void disableDevice(
            final DiskSafePointer pointer,
            final String deviceID
    ) throws DiskSafeException {
        setDeviceState(pointer, deviceID, false);
    }

    /**
     * Convenience overload that uses only the device's unique ID.
     */
    public static void enableDevice(DiskSafePointer pointer, Device device) throws DiskSafeException {
        enableDevice(pointer, device.getUniqueID());
    }

    /**
     * Passes a fixed true to setDeviceState. Enabling and disabling differ only in this flag.
     */
    public static void enableDevice(
            final DiskSafePointer pointer,
            final String deviceID
    ) throws DiskSafeException {
        setDeviceState(pointer, deviceID, true);
    }

    /**
     * Shared body for enableDevice and disableDevice. The Boolean goes to the metadata as given,
     * and failures in either direction are wrapped with the same message key.
     */
    public static void setDeviceState(
            final DiskSafePointer pointer,
            final String deviceID,
            final Boolean enabled
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeMetaData md = null;
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            md.setDeviceState(deviceID, enabled);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException pe) {
            throw new DiskSafeException(pe, COULD_NOT_DISABLE_DEVICE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Default form that reads the on-disk metadata when the pointer is open.
     */
    public static DiskSafeData getDiskSafeData(final DiskSafePointer pointer) throws DiskSafeException {
        return getDiskSafeData(pointer, true);
    }

    /**
     * Always returns a DiskSafeData. With a null pointer it keeps only the object's defaults. With
     * a closed pointer, or readMetaData false, it holds only the database fields (agent, volume,
     * description, ID, location, open flag) and never touches the disk. Only an open pointer with
     * readMetaData true adds counts, encryption, compression, size, devices, backup flags and size
     * statistics.
     */
    public static DiskSafeData getDiskSafeData(final DiskSafePointer pointer, final boolean readMetaData) throws DiskSafeException {
        DiskSafeData data = new DiskSafeData();
        if (pointer != null) {
            data.setAgent(pointer.getAgent());
            data.setVolume(pointer.getVolume());
            data.setDescription(pointer.getDescription());
            data.setId(pointer.getId());
            data.setLocation(pointer.getFullDiskSafePath());
            data.setOpen(pointer.getOpen());
        }
        // All three conditions must hold before any disk access. This is how getDiskSafes(agent,
        // false) can describe closed or unreachable disk safes without failing.
        if (pointer != null && pointer.getOpen() && readMetaData) {
            File diskSafeDir = pointer.getDiskSafeFile();

            DiskSafeManager dsm = DiskSafeManager.getInstance();
            DiskSafeMetaData metaData = null;

            try {
                metaData = dsm.openDiskSafe(diskSafeDir);
                data.setRecoveryPointCount(metaData.getRecoveryPointCount());
                // The device count and the stored-device list come from two separate
                // getNonremovedDevices calls, so they agree only if the metadata returns the same
                // devices both times.
                data.setDeviceCount(metaData.getNonremovedDevices().size());
                data.setEncryptionType(metaData.getEncryptionType());
                data.setCompressionType(metaData.getCompType());
                data.setEncryptedKey(metaData.getEncryptedKey());
                data.setCompressionLevel(metaData.getCompLevel());
                data.setSize(metaData.getSizeInBytes());
                data.setStoredDevices(metaData.getNonremovedDevices());
                data.setBackupAllDevices(metaData.getBackupAllFoundDevices());
                data.setBackupUnmountedDevices(metaData.getBackupUnmountedDevices());
                data.setBackupPartitionTables(metaData.getBackupPartitionTables());
                data.setDiskSafeSizeStats(metaData.getSizeStats());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_OPEN_DISK_SAFE);
            } finally {
                if (metaData != null) {
                    dsm.returnDiskSafe(diskSafeDir, metaData);
                }
            }
        }
        return data;
    }

    /**
     * A closed pointer raises IllegalStateException, which is unchecked and not a
     * DiskSafeException. Callers that catch only DiskSafeException do not intercept it. Read
     * failures are wrapped as usual.
     */
    public static DiskSafeSizeStats getSizeData(final DiskSafePointer pointer) throws DiskSafeException {
        if (!pointer.getOpen()){
            throw new IllegalStateException("Disk safe is closed");
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;
        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            return metaData.getSizeStats();
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_SIZE_STATS_FROM_DISK_SAFE);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Counts a directory's entries in one recovery point. It reads the keys of the directory's
     * name-to-inode-pointer map without opening any child inode; for example, a directory holding
     * three names gives 3. Unlike most methods here it does not check the open flag. Each stage
     * fails with its own message key.
     */
    public static Integer getDirectoryChildCount(
            final DiskSafePointer pointer,
            final Long recoveryPointID,
            final String path
    ) throws DiskSafeException {

        List<String> pathElements = RecoveryPoint.tokenizePath(path);

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;
        RecoveryPoint recoveryPoint = null;
        FsObject obj = null;

        // The outer try/finally releases whatever was acquired, while each inner try/catch picks
        // the message for its stage. If openDiskSafe fails, both references are still null and the
        // finally block has nothing to release.
        try {
            try {
                metaData = dsm.openDiskSafe(pointer.getDiskSafeFile());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
            }

            try {
                recoveryPoint = metaData.openRecoveryPointForReading(recoveryPointID);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_RECOVERY_POINT);
            }

            try {
                obj = recoveryPoint.openFSObject(pathElements);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_GET_FILESYSTEM);
            }

            // instanceof is false for null, so a null result from openFSObject is also reported as
            // "not a directory", with the caller's path.
            if (!(obj instanceof Directory)) {
                throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, path);
            }
            Map<String, InodePtr> inodePtrMap = ((Directory) obj).getInodePtrMap();
            return inodePtrMap.keySet().size();
        } finally {
            // The recovery point was opened from this metadata, so it is closed first, and only
            // then is the metadata handed back.
            if (recoveryPoint != null) {
                recoveryPoint.close();
            }
            if (metaData != null) {
                dsm.returnDiskSafe(pointer.getDiskSafeFile(), metaData);
            }
        }
    }

    /**
     * Turns a name-to-InodePtr map, such as one returned by getDirectoryEntriesFast, into entries.
     * Each pointer is resolved with openFSInodeFast, which takes the parent path and the pointer
     * instead of the child's full path. A child that fails is logged and left out. For example,
     * five pointers with one failure give four entries, so the result can be shorter than the map.
     */
    public static List<FileSystemEntry> getFileSystemEntries(
            final DiskSafePointer pointer,
            final Long recoveryPointID,
            final String parentDirPath,
            final Map<String, InodePtr> inodePtrs
    ) throws DiskSafeException {

        // The map size is only an initial capacity and an upper bound; skipped children make the
        // final list shorter.
        List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>(inodePtrs.size());

        List<String> pathElements = RecoveryPoint.tokenizePath(parentDirPath);

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;
        RecoveryPoint recoveryPoint = null;

        try {

            try {
                metaData = dsm.openDiskSafe(pointer.getDiskSafeFile());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
            }

            try {
                recoveryPoint = metaData.openRecoveryPointForReading(recoveryPointID);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_RECOVERY_POINT);
            }

            // The order of the result follows the key iteration order of the map the caller passes
            // in.
            for (String name : inodePtrs.keySet()) {
                InodePtr inodePtr = inodePtrs.get(name);
                // Each child has its own try, so one unreadable inode does not stop the rest of
                // the directory from being listed.
                try {
                    Inode inode = recoveryPoint.openFSInodeFast(pathElements, inodePtr);
                    entries.add(new FileSystemEntry(name, inode));
                } catch (MetaDataException mde) {
                    logger.error(mde, COULD_NOT_READ_INODE_FOR_FILE_IN_DIRECTORY, name, parentDirPath);
                }
            }
        }finally {
            if(recoveryPoint != null){
                recoveryPoint.close();
            }
            if (metaData != null) {
                dsm.returnDiskSafe(pointer.getDiskSafeFile(), metaData);
            }
        }
        return entries;
    }

    /**
     * Parses the partition table stored for one device in one recovery point. The device's
     * captured sectors are rebuilt into a sector-number-to-bytes map, and the table is parsed from
     * that map instead of from a live disk. The result is every entry the parser accepts as valid.
     */
    public static List<IPartitionEntry> getPartitionTableEntries(
            final DiskSafePointer pointer,
            final Long recoveryPointID,
            final String deviceID
    ) throws DiskSafeException {
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;
        RecoveryPoint recoveryPoint = null;

        List<IPartitionEntry> entries = new ArrayList<IPartitionEntry>();
        try {
            try {
                metaData = dsm.openDiskSafe(pointer.getDiskSafeFile());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
            }
            // The device is checked before the recovery point is opened, so an unknown ID fails
            // with only the metadata to hand back.
            Device device = metaData.getDevice(deviceID);
            if(device == null){
                throw new DiskSafeException(DEVICE_DOES_NOT_EXIST_IN_DISK_SAFE);
            }

            try {
                recoveryPoint = metaData.openRecoveryPointForReading(recoveryPointID);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_RECOVERY_POINT);
            }

            // A null membership means the device exists in the disk safe but was not captured in
            // this recovery point.
            RecoveryPointMembership membership = recoveryPoint.getRecoveryPointMembership(device);
            if(membership == null){
                throw new DiskSafeException(DEVICE_DOES_NOT_EXIST_IN_RECOVERY_POINT);
            }

            // The sector size comes from the disk info last recorded in this device's membership
            // in the recovery point, not from the device record in the disk safe.
            int sectorSize = membership.getLastDiskInfo().getSectorSize();

            // When two DiskSector rows share a sector number, the later one from getDiskSectors
            // overwrites the earlier one in this map.
            Map<Long, byte[]> sectors = new HashMap<Long, byte[]>();

            for (DiskSector diskSector : metaData.getDiskSectors(membership) ) {
                sectors.put(diskSector.getSectorNum(), diskSector.getData());
            }

            // The reader answers sector reads from the map using sectorSize. parsePartitionTable
            // returns an IPartitionTable, and only its getAllValidEntries result is copied out. An
            // IOException during parsing is wrapped; the finally block still closes the recovery
            // point and returns the metadata.
            MapSectorReader r = new MapSectorReader(sectors, sectorSize);
            try{
                IPartitionTable parser = PartitionTable.parsePartitionTable(r);

                entries.addAll(parser.getAllValidEntries());
            }catch(IOException e){
                throw new DiskSafeException(e, FAILED_TO_READ_PARTITION_TABLES_FOR_DEVICE);
            }

        }finally {
            if(recoveryPoint != null){
                recoveryPoint.close();
            }
            if (metaData != null) {
                dsm.returnDiskSafe(pointer.getDiskSafeFile(), metaData);
            }
        }
        return entries;
    }

    /**
     * Lists a directory with a fully resolved inode per child. Each child is opened by its full
     * path through openFSInode. Unlike getFileSystemEntries, one failing child aborts the whole
     * call with that child's name in the message, and no partial list is returned.
     */
    public static List<FileSystemEntry> getDirectoryEntries(
            final DiskSafePointer pointer,
            final Long recoveryPointID,
            final String parentDirPath
    ) throws DiskSafeException {
        List<String> pathElements = RecoveryPoint.tokenizePath(parentDirPath);

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>();
        RecoveryPoint rpt = null;

        try {
            try {
                md = dsm.openDiskSafe(pointer.getDiskSafeFile());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
            }

            try {
                rpt = md.openRecoveryPointForReading(recoveryPointID);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_RECOVERY_POINT);
            }

            FsObject fsObj = null;
            try {
                fsObj = rpt.openFSObject(pathElements);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_GET_FILESYSTEM);
            }

            if (!(fsObj instanceof Directory)) {
                throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, parentDirPath);
            }
            Directory dirInode = (Directory) fsObj;

            Map<String, InodePtr> directoryEntries = dirInode.getInodePtrMap();
            for (String fileName : directoryEntries.keySet()) {
                // A new token list per child keeps earlier names out of the path. For example,
                // parent elements [x, y] and child z give [x, y, z]; the next child w gives [x, y,
                // w].
                List<String> filePathTokens = new ArrayList<String>();
                filePathTokens.addAll(pathElements);
                filePathTokens.add(fileName);
                try {
                    Inode inode = rpt.openFSInode(filePathTokens);
                    entries.add(new FileSystemEntry(fileName, inode));
                } catch (MetaDataException mde) {
                    throw new DiskSafeException(mde, COULD_NOT_READ_INODE_FOR_FILE, fileName);
                }
            }
        }finally {
            if(rpt != null){
                rpt.close();
            }
            if (md != null) {
                dsm.returnDiskSafe(pointer.getDiskSafeFile(), md);
            }
        }
        return entries;
    }

    /**
     * Returns a directory's name-to-InodePtr map without opening any child inode. A caller can
     * count the names or pass the map to getFileSystemEntries to resolve them. The recovery point
     * is closed and the metadata returned before the caller receives the map.
     */
    public static Map<String, InodePtr> getDirectoryEntriesFast(
            final DiskSafePointer pointer,
            final Long recoveryPointID,
            final String parentDirPath
    ) throws DiskSafeException {
        List<String> pathElements = RecoveryPoint.tokenizePath(parentDirPath);
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        RecoveryPoint rpt = null;
        try {
            try {
                md = dsm.openDiskSafe(pointer.getDiskSafeFile());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
            }

            try {
                rpt = md.openRecoveryPointForReading(recoveryPointID);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_RECOVERY_POINT);
            }

            FsObject fsObj;
            try {
                fsObj = rpt.openFSObject(pathElements);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_GET_FILESYSTEM);
            }

            if (!(fsObj instanceof Directory)) {
                throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, parentDirPath);
            }
            Directory dirInode = (Directory) fsObj;

            return dirInode.getInodePtrMap();

        }finally {
            if(rpt != null){
                rpt.close();
            }
            if (md != null) {
                dsm.returnDiskSafe(pointer.getDiskSafeFile(), md);
            }
        }
    }

    /**
     * Returns whatever file system object the path resolves to in the recovery point, whether file
     * or directory. There is no directory check and no open-flag check.
     */
    public static FsObject getFsObject(
            final DiskSafePointer pointer,
            final Long recoveryPointID,
            final String filePath
    ) throws DiskSafeException {
        List<String> pathElements = RecoveryPoint.tokenizePath(filePath);

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        RecoveryPoint rpt = null;
        try {

            try {
                md = dsm.openDiskSafe(pointer.getDiskSafeFile());
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_DISK_SAFE_METADATA, pointer.getDiskSafePath());
            }

            try {
                rpt = md.openRecoveryPointForReading(recoveryPointID);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_READ_RECOVERY_POINT);
            }

            try {
                // The object is obtained before the finally block closes the recovery point and
                // returns the metadata.
                return rpt.openFSObject(pathElements);
            } catch (MetaDataException mde) {
                throw new DiskSafeException(mde, COULD_NOT_GET_FILESYSTEM);
            }
        }finally{
            if(rpt != null){
                rpt.close();
            }
            if (md != null) {
                dsm.returnDiskSafe(pointer.getDiskSafeFile(), md);
            }
        }
    }

    /**
     * Loads every pointer whose agent property equals the given agent, through an EQUAL query. The
     * cast to a pointer list is unchecked.
     */
    public static List<DiskSafePointer> getDiskSafePointers(Agent agent) {
        QueryParameter parameters = new QueryParameter("agent", "agent", agent, QueryComparisonOperator.EQUAL);
        return (List<DiskSafePointer>) EntityManagerFacade.findPOJOByQueryParameter(DiskSafePointer.class, parameters);
    }

    /**
     * Default form that reads the metadata of each open disk safe.
     */
    public static List<DiskSafeData> getDiskSafes(Agent agent) throws DiskSafeException {
        return getDiskSafes(agent, true);
    }

    /**
     * Builds one DiskSafeData per pointer of the agent through getDiskSafeData. With readMetaData
     * false nothing is read from disk, which lists the disk safes cheaply.
     */
    public static List<DiskSafeData> getDiskSafes(Agent agent, boolean readMetaData) throws DiskSafeException {
        List<DiskSafePointer> diskSafePointers = getDiskSafePointers(agent);
        List<DiskSafeData> diskSafeData = new ArrayList<DiskSafeData>();

        // A null or empty query result both produce an empty, non-null list.
        if (diskSafePointers == null || diskSafePointers.isEmpty()) {
            return diskSafeData;
        }

        // Pointers are converted one by one. A DiskSafeException from any of them ends the loop,
        // and the entries already built are discarded.
        for (DiskSafePointer tmp : diskSafePointers) {
            DiskSafeData data = com.dalralin.backup.server.facade.DiskSafeFacade.getDiskSafeData(tmp, readMetaData);
            diskSafeData.add(data);
        }

        return diskSafeData;
    }

    /**
     * Loads every pointer whose volume property equals the given volume.
     */
    public static List<DiskSafePointer> getDiskSafePointersForVolume(Volume volume) {
        QueryParameter parameters = new QueryParameter("volume", "volume", volume, QueryComparisonOperator.EQUAL);
        return (List<DiskSafePointer>) EntityManagerFacade.findPOJOByQueryParameter(DiskSafePointer.class, parameters);
    }

    /**
     * Fetches only primary keys instead of whole pointers to answer a yes/no question. Null and an
     * empty result both mean no.
     */
    public static Boolean volumeHasDiskSafes(Volume volume) {
        QueryParameter parameters = new QueryParameter("volume", "volume", volume, QueryComparisonOperator.EQUAL);

        List<UUID> pks = (List<UUID>) EntityManagerFacade.getPrimaryKeysForPOJO(DiskSafePointer.class, parameters);

        return (pks != null && !pks.isEmpty());
    }

    /**
     * Same key-only existence check as volumeHasDiskSafes, filtered by agent.
     */
    public static Boolean agentHasDiskSafes(Agent agent) {
        QueryParameter parameters = new QueryParameter("agent", "agent", agent, QueryComparisonOperator.EQUAL);

        List<UUID> pks = (List<UUID>) EntityManagerFacade.getPrimaryKeysForPOJO(DiskSafePointer.class, parameters);

        return (pks != null && !pks.isEmpty());
    }

    /**
     * Opening the metadata serves as the check that the disk safe is readable. The open flag is
     * set and merged only after that succeeds, so a metadata failure leaves the stored flag
     * unchanged. The event is fired with the argument, not with the instance mergePOJO returns.
     */
    public static void open(final DiskSafePointer pointer) throws DiskSafeException {
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);

            pointer.setOpen(true);
            EntityManagerFacade.mergePOJO(pointer);

            EventFacade.fireDiskSafeOpened(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_OPEN_DISK_SAFE);
        } catch (PersistenceException pe) {
            throw new DiskSafeException(pe, COULD_NOT_OPEN_DISK_SAFE);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Runs its steps in a fixed order: destroy the files, remove the row (which fires a removed
     * event), drop the native cache entry keyed by the full path, then fire the deleted event.
     * Listeners therefore see removed before deleted.
     */
    public static void delete(DiskSafePointer pointer) throws DiskSafeException {

        try {
            // If destroyDiskSafe fails, the call ends here, and the row, the cache entry and the
            // events are all left as they were.
            DiskSafeManager.getInstance().destroyDiskSafe(pointer.getDiskSafeFile());
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_DELETE_DISK_SAFE);
        }

        remove(pointer);

        NativeDiskCache.getInstance().removeCacheEntry(pointer.getFullDiskSafePath());

        EventFacade.fireDiskSafeDeleted(pointer);
    }

    /**
     * Adopts an existing disk safe directory. The description is taken from the metadata's last
     * known name and the agent from its last associated agent ID, where present; then the pointer
     * is marked not deleted and open, merged, and announced as opened. Values the metadata lacks
     * leave the pointer's own fields as they are.
     */
    public static void openAndImport(final DiskSafePointer pointer) throws DiskSafeException {
        File diskSafeDir = pointer.getDiskSafeFile();
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            // The description is overwritten only when the metadata holds a name; otherwise the
            // caller's description stays.
            if (metaData.getLastKnownDiskSafeName() != null) {
                pointer.setDescription(metaData.getLastKnownDiskSafeName());
            }
            if (metaData.getLastAssociatedAgentID() != null) {
                // If the agent ID in the metadata has no matching row, the pointer keeps whatever
                // agent it had, and the miss is only logged.
                Agent agent = EntityManagerFacade.find(Agent.class, metaData.getLastAssociatedAgentID());
                if (agent != null) {
                    pointer.setAgent(agent);
                } else {
                    logger.info(COULD_NOT_LOCATE_AGENT_ON_IMPORT, metaData.getLastAssociatedAgentID(), pointer.getDescription());
                }
            }

            pointer.setDeleted(false);
            pointer.setOpen(true);
            // The event receives the instance returned by mergePOJO rather than the argument, so
            // listeners see the persisted state.
            EventFacade.fireDiskSafeOpened(EntityManagerFacade.mergePOJO(pointer));
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_OPEN_DISK_SAFE);
        } catch (PersistenceException pe) {
            throw new DiskSafeException(pe, COULD_NOT_OPEN_DISK_SAFE);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Answers true when the manager's reference count for the directory is above zero. No metadata
     * is opened, and the open flag is not consulted.
     */
    public static Boolean isInUse(final DiskSafePointer pointer) {
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        return (dsm.getReferenceCount(pointer.getDiskSafeFile()) > 0);
    }

    /**
     * Closes the on-disk metadata first and only then clears and merges the open flag. If
     * closeDiskSafe fails, the stored pointer still says open. A persistence failure after a
     * successful close is wrapped with the same key.
     */
    public static void close(DiskSafePointer pointer) throws DiskSafeException {
        try {
            DiskSafeManager.getInstance().closeDiskSafe(pointer.getDiskSafeFile());
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CLOSE_DISK_SAFE);
        }

        try {
            pointer.setOpen(false);
            // The parameter is reassigned to the merged instance so that the closed event carries
            // the persisted pointer.
            pointer = EntityManagerFacade.mergePOJO(pointer);
            EventFacade.fireDiskSafeClosed(pointer);
        } catch (PersistenceException pe) {
            throw new DiskSafeException(pe, COULD_NOT_CLOSE_DISK_SAFE);
        }
    }

    /**
     * Removes only the database row and fires the removed event; the files on disk are not
     * touched. delete calls this after it has destroyed the files.
     */
    public static void remove(DiskSafePointer pointer) throws DiskSafeException {
        try {
            EntityManagerFacade.removePOJO(pointer);
            EventFacade.fireDiskSafeRemoved(pointer);
        } catch (PersistenceException pe) {
            throw new DiskSafeException(pe, COULD_NOT_REMOVE_DISK_SAFE);
        }
    }

    /**
     * Writes compression, backup flags, description and last known agent and volume into the
     * metadata in one call, then merges the pointer as the caller left it. This method sets no
     * field on the pointer itself.
     */
    public static void mergeSettings(
            final DiskSafePointer pointer,
            final CompressionType compType,
            final Integer compLevel,
            final Boolean backupAllFoundDevices,
            final Boolean backupUnmountedDevices,
            final Boolean backupPartitionTables,
            final String description,
            final UUID agentID,
            final String hostname,
            final Integer portNumber,
            final UUID volumeID,
            final String volumeDescription
    ) throws DiskSafeException {

        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.mergeSettings(compType, compLevel, backupAllFoundDevices, backupUnmountedDevices, backupPartitionTables, description, agentID, hostname, portNumber, volumeID, volumeDescription);
            // The metadata is changed before the pointer is merged, and the event carries the
            // merged instance. A persistence failure arrives after the metadata change has already
            // been made.
            EventFacade.fireDiskSafeUpdated(EntityManagerFacade.mergePOJO(pointer));
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CHANGE_DISK_SAFE_SETTINGS);
        } catch (PersistenceException pe) {
            throw new DiskSafeException(pe, COULD_NOT_CHANGE_DISK_SAFE_SETTINGS);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Changes only the metadata's compression type and level. It fires no update event.
     */
    public static void setCompression(
            final DiskSafePointer pointer,
            final CompressionType compType,
            final Integer compLevel
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setCompression(compType, compLevel);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CHANGE_COMPRESSION_SETTINGS);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Stores the flag that getDiskSafeData later reports as backupAllDevices, then fires an update
     * event.
     */
    public static void setBackupAllFoundDevices(
            final DiskSafePointer pointer,
            final Boolean backupAllDevices
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setBackupAllFoundDevices(backupAllDevices);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CHANGE_COMPRESSION_SETTINGS);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Stores the partition-table backup flag in the metadata and fires an update event while the
     * metadata is borrowed.
     */
    public static void setBackupPartitionTables(
            final DiskSafePointer pointer,
            final Boolean backupPartitionTables
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setBackupPartitionTables(backupPartitionTables);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CHANGE_PARTITION_TABLE_SETTINGS);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Stores the unmounted-device backup flag in the metadata and fires an update event.
     */
    public static void setBackupUnmountedDevices(
            final DiskSafePointer pointer,
            final Boolean backupUmountedDevices
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setBackupUnmountedDevices(backupUmountedDevices);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_CHANGE_PARTITION_TABLE_SETTINGS);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Records a name in the metadata itself, so it travels with the directory. openAndImport reads
     * getLastKnownDiskSafeName from the metadata when it adopts a directory.
     */
    public static void setLastKnownDiskSafeInfo(
            final DiskSafePointer pointer,
            final String lastKnownName
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setLastKnownDiskSafeInfo(lastKnownName);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_UPDATE_DISK_SAFE_INFO);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Records the agent ID, hostname and port in the metadata. openAndImport looks up an agent
     * through getLastAssociatedAgentID when it imports.
     */
    public static void setLastAssociatedAgentInfo(
            final DiskSafePointer pointer,
            final UUID agentID,
            final String hostname,
            final Integer port
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setLastAssociatedAgentInfo(agentID, hostname, port);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_UPDATE_AGENT_INFO);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Records the policy ID and name in the metadata, then fires an update event.
     */
    public static void setLastAssociatedPolicyInfo(
            final DiskSafePointer pointer,
            final UUID policyID,
            final String policyName
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setLastAssociatedPolicyInfo(policyID, policyName);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_UPDATE_POLICY_INFO);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }

    /**
     * Records the volume ID and name in the metadata, then fires an update event.
     */
    public static void setLastAssociatedVolumeInfo(
            final DiskSafePointer pointer,
            final UUID volumeID,
            final String volumeName
    ) throws DiskSafeException {
        if (!pointer.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }
        File diskSafeDir = pointer.getDiskSafeFile();

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData metaData = null;

        try {
            metaData = dsm.openDiskSafe(diskSafeDir);
            metaData.setLastAssociatedVolumeInfo(volumeID, volumeName);
            EventFacade.fireDiskSafeUpdated(pointer);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_UPDATE_VOLUME_INFO);
        } finally {
            if (metaData != null) {
                dsm.returnDiskSafe(diskSafeDir, metaData);
            }
        }
    }


    /**
     * Switching on a null enum throws NullPointerException. Any wire constant other than the two
     * listed falls through to UNKNOWN.
     */
    public static Device.DeviceType convertDeviceType(DeviceProto.DeviceType v) {
        switch (v) {
            case DeviceTypeDisk:
                return Device.DeviceType.DISK;
            case DeviceTypeVolume:
                return Device.DeviceType.VOLUME;
        }
        return Device.DeviceType.UNKNOWN;
    }

    /**
     * UNKNOWN, and any constant not listed, maps to null, so callers must be ready for a null wire
     * type.
     */
    public static DeviceProto.DeviceType convertDeviceType(Device.DeviceType v) {
        switch (v) {
            case DISK:
                return DeviceProto.DeviceType.DeviceTypeDisk;
            case VOLUME:
                return DeviceProto.DeviceType.DeviceTypeVolume;
            case UNKNOWN:
                return null;
        }
        return null;
    }

    /**
     * The five listed content kinds map one to one. ContentUnknown, and any wire value not listed,
     * becomes UNKNOWN.
     */
    public static Device.ContentType convertContentType(DeviceProto.ContentType v) {
        switch (v) {
            case ContentExt3:
                return Device.ContentType.EXT3;
            case ContentNtfs:
                return Device.ContentType.NTFS;
            case ContentReiser:
                return Device.ContentType.REISERFS;
            case ContentGpt:
                return Device.ContentType.GPT;
            case ContentMbr:
                return Device.ContentType.MBR;
        }
        return Device.ContentType.UNKNOWN;
    }

    /**
     * Every entity constant has a case here. The trailing return only covers constants outside the
     * switch.
     */
    public static DeviceProto.ContentType convertContentType(Device.ContentType v) {
        switch (v) {
            case EXT3:
                return DeviceProto.ContentType.ContentExt3;
            case NTFS:
                return DeviceProto.ContentType.ContentNtfs;
            case REISERFS:
                return DeviceProto.ContentType.ContentReiser;
            case GPT:
                return DeviceProto.ContentType.ContentGpt;
            case MBR:
                return DeviceProto.ContentType.ContentMbr;
            case UNKNOWN:
                return DeviceProto.ContentType.ContentUnknown;
        }
        return DeviceProto.ContentType.ContentUnknown;
    }

    /**
     * Builds the wire description of a stored device. Disk info and file system properties are set
     * only when the entity has them, so a device with neither produces a message with those
     * sub-messages unset.
     */
    public static DeviceProto.DeviceInfo convertDevice(Device dev) {
        DeviceProto.DeviceInfo.Builder builder = DeviceProto.DeviceInfo.newBuilder();
        builder.setContentId(dev.getUniqueID());
        builder.setContentType(convertContentType(dev.getContentType()));
        builder.setDevicePath(dev.getLastDevicePath());
        builder.setDeviceSize(dev.getLastDeviceSize());
        builder.setDeviceType(convertDeviceType(dev.getDeviceType()));
        if (dev.getLastDiskInfo() != null) {
            builder.setDiskInfo(convertDiskInfo(dev.getLastDiskInfo()));
        }
        if (dev.getLastFileSystemProperties() != null) {
            builder.setFilesystem(convertFileSystemProperties(dev.getLastFileSystemProperties()));
        }

        return builder.build();
    }

    /**
     * Disk info is read only for DISK devices, and file system properties only for content that is
     * neither GPT nor MBR. For example, an NTFS volume gets file system properties and no disk
     * info, while a disk with MBR content gets disk info and no file system properties.
     */
    public static Device convertDeviceInfo(DeviceProto.DeviceInfo info) {
        DiskInfo diskInfo = null;
        if (info.getDeviceType().equals(DeviceProto.DeviceType.DeviceTypeDisk)) {
            diskInfo = convertDiskInfo(info.getDiskInfo());
        }
        FileSystemProperties fsi = null;
        if (!info.getContentType().equals(DeviceProto.ContentType.ContentGpt)
            && !info.getContentType().equals(DeviceProto.ContentType.ContentMbr)) {
            fsi = convertFileSystemProperties(info.getFilesystem());
        }


        Device dev = new Device();
        dev.setContentType(convertContentType(info.getContentType()));
        dev.setDeviceType(convertDeviceType(info.getDeviceType()));
        dev.setUniqueID(info.getContentId());
        dev.setLastDevicePath(info.getDevicePath());
        dev.setLastDeviceSize(info.getDeviceSize());
        dev.setLastDiskInfo(diskInfo);
        dev.setLastFileSystemProperties(fsi);
        return dev;
    }

    /**
     * The DiskInfo constructor takes serial number, sector size and sector count, in that order.
     */
    public static DiskInfo convertDiskInfo(DeviceProto.DiskInfo v) {
        return new DiskInfo(
                v.getSerialNumber(),
                v.getSectorSize(),
                v.getNumSectors()
        );
    }

    /**
     * Copies the same three disk fields into a wire DiskInfo.
     */
    public static DeviceProto.DiskInfo convertDiskInfo(DiskInfo v) {
        DeviceProto.DiskInfo.Builder builder = DeviceProto.DiskInfo.newBuilder();
        builder.setNumSectors(v.getNumberOfSectors());
        builder.setSectorSize(v.getSectorSize());
        builder.setSerialNumber(v.getSerialNumber());
        return builder.build();
    }

    /**
     * A null list gives an empty result rather than null.
     */
    public static List<Device> convertDeviceList(DeviceProto.DeviceList list) {
        List<Device> devList = new ArrayList<Device>();

        if (list == null) {
            return devList;
        }

        for (DeviceProto.DeviceInfo encoded : list.getDevicesList()) {
            devList.add(convertDeviceInfo(encoded));
        }
        return devList;
    }

    /**
     * Mount points pass through a HashSet, so duplicates collapse and wire order is lost. For
     * example, [/, /, /boot] becomes a set of two.
     */
    public static FileSystemProperties convertFileSystemProperties(DeviceProto.FileSystemProperties v) {
        HashSet<String> mountPoints = new HashSet<String>();
        for (String str : v.getMountPointsList()) {
            mountPoints.add(str);
        }
        return new FileSystemProperties(
                v.getBlockSize(),
                v.getNumBlocks(),
                v.getNumAllocatedBlocks(),
                mountPoints
        );
    }

    /**
     * The mount points come back from the entity through getMountPointsList and are added to the
     * builder in one call.
     */
    public static DeviceProto.FileSystemProperties convertFileSystemProperties(FileSystemProperties v) {
        DeviceProto.FileSystemProperties.Builder builder = DeviceProto.FileSystemProperties.newBuilder();
        builder.setBlockSize(v.getBlockSize());
        builder.setNumAllocatedBlocks(v.getAllocatedBlocks());
        builder.setNumBlocks(v.getNumberOfBlocks());
        builder.addAllMountPoints(v.getMountPointsList());
        return builder.build();
    }

    /**
     * The three listed wire flags map directly; anything else becomes UNKNOWN.
     */
    public static RecoveryPoint.OSType convertOSType(CommonProto.SystemVersionInfo.OsFlags v) {
        switch (v) {
            case Linux:
                return RecoveryPoint.OSType.LINUX;
            case Windows:
                return RecoveryPoint.OSType.WINDOWS;
            case Unknown:
                return RecoveryPoint.OSType.UNKNOWN;
        }
        return RecoveryPoint.OSType.UNKNOWN;
    }

    /**
     * Each entity OS type maps back to the wire flag of the same name.
     */
    public static CommonProto.SystemVersionInfo.OsFlags convertOSType(RecoveryPoint.OSType v) {
        switch (v) {
            case LINUX:
                return CommonProto.SystemVersionInfo.OsFlags.Linux;
            case WINDOWS:
                return CommonProto.SystemVersionInfo.OsFlags.Windows;
            case UNKNOWN:
                return CommonProto.SystemVersionInfo.OsFlags.Unknown;
        }
        return CommonProto.SystemVersionInfo.OsFlags.Unknown;
    }

    /**
     * Reports the metadata's encryption state. A closed pointer is rejected before the disk is
     * touched.
     */
    public static boolean isEncrypted(
            final DiskSafePointer dsPtr
    ) throws DiskSafeException {
        if (!dsPtr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPtr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.isEncrypted();
        } catch (MetaDataException pe) {
            throw new DiskSafeException(pe, COULD_NOT_READ_DISK_SAFE_METADATA, dsPtr.getDiskSafePath());
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }

    }


    /**
     * Checks against the metadata that the merge would leave at least one recovery point, then
     * creates and queues a task that runs MergeRecoveryPointsTask with the given IDs. The metadata
     * is handed back before any task is created. The returned task instance is the one built here,
     * with the ID list stored as its data. The open flag is not checked.
     */
    public static TaskInstance mergeRecoveryPoints(
            final DiskSafePointer dsPtr,
            final List<Long> diskSafeRecoveryPoints
    ) throws DiskSafeException {
        DiskSafeMetaData metaData = null;
        File diskSafeDirectory = dsPtr.getDiskSafeFile();

        try {
            metaData = DiskSafeManager.getInstance().openDiskSafe(diskSafeDirectory);
            Long totalRecoveryPoints = metaData.getRecoveryPointCount();
            // For example, with 5 recovery points, a request for 5 gives 5 - 5 = 0 and is refused,
            // while a request for 3 leaves 2 and is accepted. A disk safe with exactly 1 recovery
            // point is always refused. The list size counts duplicates, so [4, 4] against 2
            // recovery points is also refused.
            if(totalRecoveryPoints == 1 || (totalRecoveryPoints - (diskSafeRecoveryPoints.size())) <= 0){
                // This DiskSafeException is not a MetaDataException, so it leaves the method
                // directly; the finally block still returns the metadata, and no task is created.
                throw new DiskSafeException(CANNOT_REMOVE_LAST_RECOVERY_POINT);
            }
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_MERGE_RECOVERY_POINTS);
        } finally {
            if (metaData != null) {
                DiskSafeManager.getInstance().returnDiskSafe(diskSafeDirectory, metaData);
            }
        }


        // The task is tied to the pointer and its agent and is enabled, so the scheduler can run
        // it against this disk safe.
        DiskSafeTaskInstance task = new DiskSafeTaskInstance();
        task.setAgent(dsPtr.getAgent());
        task.setDiskSafePointer(dsPtr);
        task.setEnabled(true);
        task.setTaskClass(MergeRecoveryPointsTask.class);

        // A schedule for running now is linked to the task before either is saved.
        TaskSchedule schedule = TaskSchedule.getNOWSchedule();
        schedule.setTaskInstance(task);
        try {
            // The task is merged before the schedule that refers to it. The ID list is copied into
            // a new ArrayList, so later changes to the caller's list do not reach the stored data.
            EntityManagerFacade.mergePOJO(task);
            EntityManagerFacade.mergePOJO(schedule);
            TaskFacade.setTaskInstanceData(task, "recoveryPointIDs", new ArrayList<Long>(diskSafeRecoveryPoints));

        } catch (PersistenceException e) {
            throw new DiskSafeException(e, COULD_NOT_MERGE_RECOVERY_POINTS);
        }
        // The schedule is queued only after persistence succeeded. This call is outside the try,
        // so a scheduler failure is not wrapped.
        TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(schedule);
        return task;
    }

    /**
     * Marks one recovery point as locked through a recovery point opened for reading. The event is
     * built from the pointer, the metadata and the still-open recovery point before the finally
     * block closes it. Failures report the ID and the pointer description.
     */
    public static void lockRecoveryPoint(
            final DiskSafePointer dsPTr,
            Long recoveryPointID
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        RecoveryPoint rp = null;
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            rp = md.openRecoveryPointForReading(recoveryPointID);
            rp.setAsLocked();
            EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(dsPTr, md, rp));
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE, recoveryPointID, dsPTr.getDescription());
        } finally {
            if(rp != null){
                rp.close();
            }
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Mirror of lockRecoveryPoint that clears the lock, in the same order and with the same
     * cleanup.
     */
    public static void unlockRecoveryPoint(
            final DiskSafePointer dsPTr,
            Long recoveryPointID
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        RecoveryPoint rp = null;
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            rp = md.openRecoveryPointForReading(recoveryPointID);
            rp.setAsUnlocked();
            EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(dsPTr, md, rp));
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_UNLOCK_RECOVERY_POINT_IN_DISK_SAFE, recoveryPointID, dsPTr.getDescription());
        } finally {
            if(rp != null){
                rp.close();
            }
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Decides whether a directory looks like a disk safe from its file names alone. It must
     * contain a file named exactly metadata, and every other name must end in .db or .db-journal.
     * Null, missing, non-directory and empty paths return false, while a directory that cannot be
     * listed throws.
     */
    public static boolean isDiskSafeDirectory(final File dir) throws DiskSafeException {

        if (dir == null) {
            return false;
        }

        if (!dir.exists()) {
            return false;
        }
        if (!dir.isDirectory()) {
            return false;
        }

        // File.list returns null when the path is not a directory or an I/O error occurs. The
        // directory case was already excluded, so null is treated as a read error rather than as
        // false.
        String[] filenames = dir.list();
        if(filenames == null){
            throw new DiskSafeException(IO_ERROR_READING_DIRECTORY, dir.getPath());
        }
        if (filenames.length == 0) {
            return false;
        }

        boolean foundMetaData = false;
        for (int i = 0; i < filenames.length; i++) {
            // String.matches tests the whole name, so this pattern accepts only the exact name
            // metadata, for example not old-metadata.
            if (filenames[i].matches("metadata$")) {
                foundMetaData = true;
            }
            // The first unexpected name returns false straight away. For example, {metadata,
            // blocks.db, blocks.db-journal} gives true, {metadata, notes.txt} gives false, and
            // {a.db} gives false because no metadata file was found.
            if (!filenames[i].matches("^(metadata|.*\\.db(-journal)?)$")) {
                return false;
            }
        }
        return foundMetaData;
    }

    /**
     * Gathers the database instances of every device membership in one recovery point into a
     * single list. The recovery point comes from getRecoveryPoint rather than
     * openRecoveryPointForReading, so there is nothing to close.
     */
    public static List<DatabaseInstance> getDatabaseInstances(final DiskSafePointer dsPTr, final Long recoveryPointID) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();

        try {
            md = dsm.openDiskSafe(diskSafeDir);

            RecoveryPoint rp = md.getRecoveryPoint(recoveryPointID);

            List<DatabaseInstance> databaseInstances = new ArrayList<DatabaseInstance>();
            for(RecoveryPointMembership rpm : rp.getRecoveryPointMemberships()){
                databaseInstances.addAll(rpm.getDatabaseInstances());
            }
            return databaseInstances;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of the databases in one instance. Pass them to getDatabase or getDatabases
     * to load the entities.
     */
    public static List<DatabasePK> getDatabaseIDs(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final DatabaseInstance instance
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getDatabaseIDs(instance);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single database by key with one metadata borrow.
     */
    public static Database getDatabase(
            final DiskSafePointer dsPTr,
            final DatabasePK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getDatabase(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many databases with a single metadata borrow. The result follows the order of the
     * keys, and the first failing lookup aborts the whole list.
     */
    public static List<Database> getDatabases(
            final DiskSafePointer dsPTr,
            final List<DatabasePK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<Database> databases = new ArrayList<Database>();
            for(DatabasePK pk : pks){
                databases.add(md.getDatabase(pk));
            }
            return databases;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every database of an instance directly, without going through keys first.
     */
    public static List<Database> getDatabases(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final DatabaseInstance instance
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getDatabases(instance);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of a database's tables. The entities are then loaded with getTable or
     * getTables.
     */
    public static List<DatabaseTablePK> getTableIDs(
            final DiskSafePointer dsPTr,
            final Database db
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getTableIDs(db);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single table by key.
     */
    public static DatabaseTable getTable(
            final DiskSafePointer dsPTr,
            final DatabaseTablePK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getTable(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many tables with a single metadata borrow, in key order. One failure discards the
     * whole list.
     */
    public static List<DatabaseTable> getTables(
            final DiskSafePointer dsPTr,
            final List<DatabaseTablePK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<DatabaseTable> tables = new ArrayList<DatabaseTable>();
            for(DatabaseTablePK pk : pks){
                tables.add(md.getTable(pk));
            }
            return tables;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every table of a database in one metadata call.
     */
    public static List<DatabaseTable> getTables(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final Database db
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getTables(db);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of a database's views.
     */
    public static List<DatabaseViewPK> getViewIDs(
            final DiskSafePointer dsPTr,
            final Database db
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getViewIDs(db);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single view by key.
     */
    public static DatabaseView getView(
            final DiskSafePointer dsPTr,
            final DatabaseViewPK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getView(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_VIEW_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many views in key order with one borrow. The first failing lookup aborts the list.
     */
    public static List<DatabaseView> getViews(
            final DiskSafePointer dsPTr,
            final List<DatabaseViewPK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<DatabaseView> views = new ArrayList<DatabaseView>();
            for(DatabaseViewPK pk : pks){
                views.add(md.getView(pk));
            }
            return views;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every view of a database in one metadata call.
     */
    public static List<DatabaseView> getViews(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final Database db
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getViews(db);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of a database's stored procedures.
     */
    public static List<DatabaseStoredProcedurePK> getStoredProcedureIDs(
            final DiskSafePointer dsPTr,
            final Database db
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getStoredProcedureIDs(db);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_STORED_PROCEDURES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single stored procedure by key.
     */
    public static DatabaseStoredProcedure getStoredProcedure(
            final DiskSafePointer dsPTr,
            final DatabaseStoredProcedurePK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getStoredProcedure(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_STORED_PROCEDURE_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many stored procedures in key order with one borrow. One failure discards the list.
     */
    public static List<DatabaseStoredProcedure> getStoredProcedures(
            final DiskSafePointer dsPTr,
            final List<DatabaseStoredProcedurePK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<DatabaseStoredProcedure> procedures = new ArrayList<DatabaseStoredProcedure>();
            for(DatabaseStoredProcedurePK pk : pks){
                procedures.add(md.getStoredProcedure(pk));
            }
            return procedures;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_STORED_PROCEDURES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every stored procedure of a database in one metadata call.
     */
    public static List<DatabaseStoredProcedure> getStoredProcedures(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final Database db
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getStoredProcedures(db);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_STORED_PROCEDURES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of a table's constraints. Constraints, triggers and indexes hang off a
     * table the same way tables, views and procedures hang off a database.
     */
    public static List<DatabaseTableConstraintPK> getConstraintIDs(
            final DiskSafePointer dsPTr,
            final DatabaseTable table
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getConstraintIDs(table);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single constraint by key.
     */
    public static DatabaseTableConstraint getConstraint(
            final DiskSafePointer dsPTr,
            final DatabaseTableConstraintPK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getConstraint(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_CONSTRAINT_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many constraints in key order with one borrow. The first failing lookup aborts the
     * list.
     */
    public static List<DatabaseTableConstraint> getConstraints(
            final DiskSafePointer dsPTr,
            final List<DatabaseTableConstraintPK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<DatabaseTableConstraint> constraints = new ArrayList<DatabaseTableConstraint>();
            for(DatabaseTableConstraintPK pk : pks){
                constraints.add(md.getConstraint(pk));
            }
            return constraints;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every constraint of a table in one metadata call.
     */
    public static List<DatabaseTableConstraint> getConstraints(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final DatabaseTable table
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getConstraints(table);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of a table's triggers.
     */
    public static List<DatabaseTableTriggerPK> getTriggerIDs(
            final DiskSafePointer dsPTr,
            final DatabaseTable table
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getTriggerIDs(table);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single trigger by key.
     */
    public static DatabaseTableTrigger getTrigger(
            final DiskSafePointer dsPTr,
            final DatabaseTableTriggerPK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getTrigger(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_TRIGGER_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many triggers in key order with one borrow. One failure discards the list.
     */
    public static List<DatabaseTableTrigger> getTriggers(
            final DiskSafePointer dsPTr,
            final List<DatabaseTableTriggerPK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<DatabaseTableTrigger> triggers = new ArrayList<DatabaseTableTrigger>();
            for(DatabaseTableTriggerPK pk : pks){
                triggers.add(md.getTrigger(pk));
            }
            return triggers;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every trigger of a table in one metadata call.
     */
    public static List<DatabaseTableTrigger> getTriggers(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final DatabaseTable table
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getTriggers(table);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Returns the keys of a table's indexes. The entities are then loaded with getIndex or
     * getIndexes.
     */
    public static List<DatabaseTableIndexPK> getIndexIDs(
            final DiskSafePointer dsPTr,
            final DatabaseTable table
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getIndexIDs(table);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads many indexes in key order with one borrow. The first failing lookup aborts the list.
     */
    public static List<DatabaseTableIndex> getIndexes(
            final DiskSafePointer dsPTr,
            final List<DatabaseTableIndexPK> pks
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            List<DatabaseTableIndex> indexes = new ArrayList<DatabaseTableIndex>();
            for(DatabaseTableIndexPK pk : pks){
                indexes.add(md.getIndex(pk));
            }
            return indexes;
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads a single index by key.
     */
    public static DatabaseTableIndex getIndex(
            final DiskSafePointer dsPTr,
            final DatabaseTableIndexPK pk
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getIndex(pk);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_INDEX_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Loads every index of a table in one metadata call.
     */
    public static List<DatabaseTableIndex> getIndexes(
            final DiskSafePointer dsPTr,
            final Long recoveryPointID,
            final DatabaseTable table
    ) throws DiskSafeException {
        if (!dsPTr.isOpen()){
            throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
        }

        DiskSafeManager dsm = DiskSafeManager.getInstance();
        DiskSafeMetaData md = null;
        File diskSafeDir = dsPTr.getDiskSafeFile();
        try {
            md = dsm.openDiskSafe(diskSafeDir);
            return md.getIndexes(table);
        } catch (MetaDataException mde) {
            throw new DiskSafeException(mde, COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE);
        } finally {
            if (md != null) {
                dsm.returnDiskSafe(diskSafeDir, md);
            }
        }
    }

    /**
     * Looks for task instances that belong to this pointer and whose task class is
     * DataProtectionPolicyTask, with both filters joined by AND. Returns the first match, or null
     * when there is none. When several match, which one comes first depends on the query's result
     * order.
     */
    public static DiskSafeTaskInstance getPolicyTaskInstance(final DiskSafePointer dsPTr) {
        List<QueryParameter> parameters = new ArrayList<QueryParameter>();
        parameters.add(new QueryParameter("diskSafePointer", "diskSafePointer", dsPTr, QueryComparisonOperator.EQUAL));
        parameters.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
        List<DiskSafeTaskInstance> tasks = EntityManagerFacade.findPOJOByQueryParameters(DiskSafeTaskInstance.class, QueryLogicalOperator.AND, parameters);
        return (tasks.isEmpty()) ? null : tasks.get(0);
    }

    /**
     * Wraps the policy task in a DPPInfo, or returns null when the disk safe has no policy task.
     */
    public static DPPInfo getDPPInfo(final DiskSafePointer dsPTr) {
        DiskSafeTaskInstance dsti = getPolicyTaskInstance(dsPTr);
        return (dsti == null) ? null : new DPPInfo(dsti);
    }

    /**
     * Counts matches with the same two filters as getPolicyTaskInstance instead of loading them.
     * Any nonzero count means true.
     */
    public static boolean hasPolicy(final DiskSafePointer dsPTr) {
        List<QueryParameter> parameters = new ArrayList<QueryParameter>();
        parameters.add(new QueryParameter("diskSafePointer", "diskSafePointer", dsPTr, QueryComparisonOperator.EQUAL));
        parameters.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
        return com.dalralin.backup.server.om.EntityManagerFacade.getPOJOCount(DiskSafeTaskInstance.class, QueryLogicalOperator.AND, parameters) != 0;
    }

    /**
     * Adds a NOT_EQUAL filter on the excluded task's ID, so excluding must be non-null. For
     * example, a disk safe with policy tasks A and B, checked while excluding A, counts 1 and
     * answers true; with only A it counts 0 and answers false.
     */
    public static boolean hasOtherPolicies(final DiskSafePointer dsPTr, final DiskSafeTaskInstance excluding) {
        List<QueryParameter> parameters = new ArrayList<QueryParameter>();
        parameters.add(new QueryParameter("diskSafePointer", "diskSafePointer", dsPTr, QueryComparisonOperator.EQUAL));
        parameters.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
        parameters.add(new QueryParameter("id", "id", excluding.getId(), QueryComparisonOperator.NOT_EQUAL));
        return com.dalralin.backup.server.om.EntityManagerFacade.getPOJOCount(DiskSafeTaskInstance.class, QueryLogicalOperator.AND, parameters) != 0;
    }


}
