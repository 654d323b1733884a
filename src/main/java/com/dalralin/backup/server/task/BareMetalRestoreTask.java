/*
 * Restores devices from one recovery point of a disk safe onto devices reported by an agent, then
 * runs post-restore actions when the restore reports success. run() reads the restore spec in
 * setUp, connects, opens the disk safe and the recovery point, fetches the agent's device list,
 * and hands the spec's source-to-destination mapping to performRestore. Each mapped pair is
 * streamed by a BareMetalDeviceRestoreWorker while per-device stats are saved to the task
 * execution context. Restored source devices are collected in sourceDevices for the post-restore
 * worker, and the recovery point and disk safe are released in a finally block.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockReader;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BareMetalDeviceRestoreWorker;
import com.dalralin.backup.server.worker.BareMetalPostRestoreWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

public class BareMetalRestoreTask extends BaseDiskSafeTask {
	static final long serialVersionUID = 1L;
	/**
	 * Each constant is a message key, and the annotation holds its default English text; the key
	 * prefix separates status messages, alerts and errors, and placeholders such as {0} are filled
	 * from the arguments passed with the key.
	 */
	@I18NMessage("Retrieving device list")
	public static final String RETRIEVING_DEVICE_LIST="Messages.Main.retrieving-device-list";
	
	@I18NMessage("Error getting device list")
	public static final String ERROR_GETTING_DEVICE_LIST_ALERT="Alerts.Main.error-getting-device-list";
	
	@I18NMessage("Error getting device list")
	public static final String ERROR_GETTING_DEVICE_LIST="Errors.Main.error-getting-device-list";
	
	@I18NMessage("Restoring device {0} to {1}")
	public static final String RESTORING_DEVICE_TO="Messages.Main.restoring-device-to";
	
	@I18NMessage("Could not locate a device with ID ''{0}'' in the disk safe")
	public static final String COULD_NOT_LOCATE_A_DEVICE_WITH_ID_IN_THE_DISK_SAFE="Errors.Main.could-not-locate-a-device-with-id-in-the-disk-safe";
	
	@I18NMessage("Could not locate a device with ID ''{0}'' on the agent")
	public static final String COULD_NOT_LOCATE_A_DEVICE_WITH_ID_ON_THE_AGENT="Errors.Main.could-not-locate-a-device-with-id-on-the-agent";
	
	@I18NMessage("Selected device to restore ''{0}'' is not present in the selected recovery point")
	public static final String SELECTED_DEVICE_TO_RESTORE_IS_NOT_PRESENT_IN_THE_SELECTED_RECOVERY_POINT="Errors.Main.selected-device-to-restore-is-not-present-in-the-selected-recovery-point";
	
	@I18NMessage("Failed to restore deltas from device ''{0}'' to device ''{1}''")
	public static final String FAILED_TO_RESTORE_DELTAS_FROM_DEVICE_TO_DEVICE="Errors.Main.failed-to-restore-deltas-from-device-to-device";

	@I18NMessage("Failed to restore one or more devices")
	public static final String FAILED_TO_RESTORE_ONE_OR_MORE_DEVICES="Alerts.Main.failed-to-restore-one-or-more-devices";

	@I18NMessage("Could not read recovery point data for device ''{0}''")
	public static final String COULD_NOT_READ_RECOVERY_POINT_DATA_FOR_DEVICE="Errors.Main.could-not-read-recovery-point-data-for-device";

	@I18NMessage("Could not open disk safe ''{0}'' for restore")
	public static final String COULD_NOT_OPEN_DISK_SAFE_FOR_RESTORE="Errors.Main.could-not-open-disk-safe-for-restore";

	@I18NMessage("Could not open recovery point {0} for restore")
	public static final String COULD_NOT_OPEN_RECOVERY_POINT_FOR_RESTORE="Errors.Main.could-not-open-recovery-point-for-restore";
	
	@I18NMessage("Could not perform restore")
	public static final String COULD_NOT_PERFORM_RESTORE="Alerts.Main.could-not-perform-restore";
	
	@I18NMessage("Failed to perform post-restore actions")
	public static final String FAILED_TO_PERFORM_POST_RESTORE_ACTIONS="Errors.Main.failed-to-perform-post-restore-actions";

	@I18NMessage("Failed to close block store")
	public static final String FAILED_TO_CLOSE_BLOCK_STORE="Errors.Main.failed-to-close-block-store";
	
	@I18NMessage("Failed to close block store for device {0}")
	public static final String FAILED_TO_CLOSE_BLOCK_STORE_FOR_DEVICE="Errors.Main.failed-to-close-block-store-for-device";
	
	/**
	 * spec is loaded in setUp from the task instance data; dsmd, recoveryPoint and devicesOnAgent
	 * are filled by run in that order and read by performRestore.
	 */
	protected BareMetalRestoreSpec spec;
	protected BareMetalRestoreStats stats;
	protected DiskSafeMetaData dsmd;
	protected RecoveryPoint recoveryPoint;
	protected List<Device> devicesOnAgent;
	/**
	 * Collects only source devices whose restore worker finished without error, after their path
	 * has been rewritten to the destination path, for use by the post-restore worker.
	 */
	protected Set<Device> sourceDevices=new HashSet<Device>();
	
	public BareMetalRestoreTask(final TaskExecutionContext ctx) {
		super(ctx);
		
	}
	
	@Override
	protected void setUp() {
		super.setUp();
		
		// The spec must be stored under this key before the task runs, because the cast and the
		// calls below assume it is present.
		spec = (BareMetalRestoreSpec) TaskFacade.getTaskInstanceDataValue(this.diskSafeTaskInstance, "bareMetalRestoreSpec");
		// An alternate agent wins over an alternate hostname when both are set; a hostname that is
		// only whitespace is ignored, leaving the host mode as the base class set it.
		if(spec.getAlternateAgent() != null) {
			hostMode = HostMode.ALTERNATE_AGENT;
			alternateAgent = EntityManagerFacade.find(Agent.class, spec.getAlternateAgent().getId());
		} else if(spec.getAlternateHostname() != null && !spec.getAlternateHostname().trim().equals("")) {
			hostMode = HostMode.ALTERNATE_HOSTNAME;
			alternateHostname = spec.getAlternateHostname();
			alternatePort = spec.getAlternatePort();
			// Restoring to a bare hostname rather than a known agent requires the target to be in
			// recovery mode.
			requireRecoveryMode = true;
		}
	}
	
	@Override
	public void run() throws InterruptedException {
		setUp();
		stats = new BareMetalRestoreStats(ctx);
		// Stats are attached to the context and saved before connecting, so progress can be
		// reported even if a later step stops the task.
		setContextData("bareMetalRestoreStats", stats);
		saveTaskExecutionContext();
		DiskSafePointer diskSafePointer = diskSafeTaskInstance.getDiskSafePointer();

		// Nothing has been opened yet, so returning here needs no cleanup.
		if(!connectAndAuthenticate()) {
			return;
		}

		try {
			try {
				dsmd = DiskSafeManager.getInstance().openDiskSafe(diskSafePointer.getDiskSafeFile());
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, COULD_NOT_PERFORM_RESTORE,
						COULD_NOT_OPEN_DISK_SAFE_FOR_RESTORE, diskSafePointer.getDescription());
			}
			// Encryption and compression settings of the disk safe are stored in the context
			// before any data is read.
			setContextData("encryptionType", dsmd.getEncryptionType());
			setContextData("compressionType", dsmd.getCompType());
			setContextData("compressionLevel", dsmd.getCompLevel());
			saveTaskExecutionContext();
			
			try {
				recoveryPoint = dsmd.openRecoveryPointForReading(spec.getRecoveryPointID());
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, COULD_NOT_PERFORM_RESTORE,
						COULD_NOT_OPEN_RECOVERY_POINT_FOR_RESTORE, spec.getRecoveryPointID());
			}
			// The recovery point's ID and creation time are recorded in the stats once it is open.
			stats.setRecoveryPointID(recoveryPoint.getId());
			stats.setCreatedOnTimestamp(recoveryPoint.getCreatedOnTimestamp());
			saveTaskExecutionContext();

			// The agent device list must be loaded before performRestore, which matches
			// destination paths against it.
			if(!getDevicesOnAgent()) {
				return;
			}
			
			// Post-restore actions run only when performRestore returns true, meaning no device
			// whose data was read failed to restore.
			if(performRestore(spec.getFilesystemMapping())) {
				performPostRestore();
			}
		} finally {
			// The recovery point is closed before the disk safe it came from is handed back to the
			// manager.
			if(recoveryPoint != null) {
				recoveryPoint.close();
			}
			if(dsmd != null) {
				DiskSafeManager.getInstance().returnDiskSafe(
						diskSafePointer.getDiskSafeFile(), dsmd);
			}
		}
	}
	
	@Override
	public boolean scheduleable() {
		// Returns false so this task is never offered for scheduling.
		return false;
	}
	
	/**
	 * Keys of mapping are disk safe device IDs and values are device paths on the agent, for
	 * example an ID mapped to "/dev/sdb1" restores that source onto the agent device whose last
	 * device path is exactly "/dev/sdb1".
	 */
	protected boolean performRestore(Map<String, String> mapping) throws InterruptedException {
		boolean allSuccess=true;
		final Iterator<String> it = mapping.keySet().iterator();
		while(it.hasNext()) {
			final String sd = it.next();
			final Device sourceDevice = dsmd.getDevice(sd);
			if(sourceDevice == null) {
				assureAlertError(FAILED_TO_RESTORE_ONE_OR_MORE_DEVICES,
						COULD_NOT_LOCATE_A_DEVICE_WITH_ID_IN_THE_DISK_SAFE, sd);
				continue;
			}
			// Devices without a mount point are named by their device path
			String fsName;
			// For example, a device with primary mount point "/boot" is shown as "/boot", while
			// one with no file system properties or an empty mount point is shown by its last
			// device path.
			if(sourceDevice.getLastFileSystemProperties() == null ||
					sourceDevice.getLastFileSystemProperties().getPrimaryMountPoint().equals("")) {
				fsName = sourceDevice.getLastDevicePath();
			} else {
				fsName = sourceDevice.getLastFileSystemProperties().getPrimaryMountPoint();
			}
			
			String destPath = mapping.get(sd);

			Device destDevice = null;
			// Linear search by exact path; the first agent device with a matching path is used.
			final Iterator<Device> it2 = devicesOnAgent.iterator();
			while(it2.hasNext()) {
				final Device d = it2.next();
				if(d.getLastDevicePath().equals(destPath)) {
					destDevice = d;
					break;
				}
			}
			
			if(destDevice == null) {
				assureAlertError(FAILED_TO_RESTORE_ONE_OR_MORE_DEVICES,
						COULD_NOT_LOCATE_A_DEVICE_WITH_ID_ON_THE_AGENT, destPath);
				continue;
			}
			
			String destName;
			if(destDevice.getLastFileSystemProperties() == null ||
					destDevice.getLastFileSystemProperties().getPrimaryMountPoint().equals("")) {
				destName = destDevice.getLastDevicePath();
			} else {
				destName = destDevice.getLastFileSystemProperties().getPrimaryMountPoint();
			}
			
			// A source device that exists in the disk safe may still be absent from this recovery
			// point, in which case there is no data to restore.
			final RecoveryPointMembership membership = recoveryPoint.getRecoveryPointMembership(sourceDevice);
			if(membership == null) {
				assureAlertError(FAILED_TO_RESTORE_ONE_OR_MORE_DEVICES,
						SELECTED_DEVICE_TO_RESTORE_IS_NOT_PRESENT_IN_THE_SELECTED_RECOVERY_POINT, fsName);
				continue;
			}
			setRunningStatusAndLogInfo(RESTORING_DEVICE_TO, fsName, destName);
			BareMetalRestoreDeviceStats dstats = stats.addDevice(sourceDevice, destDevice);
			// The block total is set only when file system properties are known; otherwise it
			// keeps the value addDevice gave it.
			if(sourceDevice.getLastFileSystemProperties() != null) {
				dstats.setProgressTotalBlocksToProcess(sourceDevice.getLastFileSystemProperties().getAllocatedBlocks());
			}
			dstats.setProgressTotalBlocksProcessed(0);
			dstats.startedDevice();
			// Stats are saved before any block is sent, so the device shows as started with zero
			// blocks processed.
			saveTaskExecutionContext();
			boolean deviceSuccess=false;
			BlockReader blockReader = null;
			RecoveryPointReader rpr;
			try {
				try {
					blockReader = recoveryPoint.getRecoveryPointReader(membership, null);
					rpr = blockReader.getRecoveryPointReader();
				} catch (BlockStoreException e) {
					assureAlertErrorWithException(e, FAILED_TO_RESTORE_ONE_OR_MORE_DEVICES,
							COULD_NOT_READ_RECOVERY_POINT_DATA_FOR_DEVICE, fsName);
					// A continue inside this try still runs the finally below, so the device is
					// recorded as failed and allSuccess becomes false.
					continue;
				}
				BareMetalDeviceRestoreWorker worker = new BareMetalDeviceRestoreWorker(
						ctx, this.channel, rpr, destDevice, dstats
				);
				try {
					worker.run();
					// After a successful restore the source device takes on the destination's
					// path, so the post-restore worker sees where its data now lives.
					sourceDevice.setLastDevicePath(destDevice.getLastDevicePath());
					sourceDevices.add(sourceDevice);
					deviceSuccess=true;
				} catch(AgentWorkerException e) {
					assureAlertErrorWithException(e, FAILED_TO_RESTORE_ONE_OR_MORE_DEVICES,
							FAILED_TO_RESTORE_DELTAS_FROM_DEVICE_TO_DEVICE, fsName, destName);
					continue;
				}
			} finally {
				// The block reader is closed whether the restore succeeded or not; a close failure
				// raises its own alert but does not change deviceSuccess.
				try {
					if(blockReader != null) {
						blockReader.close();
					}
				} catch (BlockStoreException e) {
					assureAlertErrorWithException(e, FAILED_TO_CLOSE_BLOCK_STORE,
							FAILED_TO_CLOSE_BLOCK_STORE_FOR_DEVICE, fsName);
				}
				// Once any device fails, allSuccess stays false, for example success then failure
				// gives true && false = false for the rest of the loop.
				allSuccess = (allSuccess && deviceSuccess);
				dstats.finishedDevice(deviceSuccess);
			}
		}
		return allSuccess;
	}
	
	/**
	 * Passes the spec's post-restore actions and the restored devices to a worker; a
	 * WorkerException is only logged, so run still completes normally.
	 */
	protected void performPostRestore() throws InterruptedException {
		BareMetalPostRestoreWorker worker = new BareMetalPostRestoreWorker(ctx, this.channel,
				spec.getPostRestoreActions(), sourceDevices);
		try {
			worker.run();
		} catch(WorkerException e) {
			logErrorException(e, FAILED_TO_PERFORM_POST_RESTORE_ACTIONS);
		}
	}
	
	/**
	 * Asks the agent for its devices over the open channel and converts the protocol list into
	 * Device entities; returns false after raising an alert if the worker fails, which makes run
	 * stop before any restore.
	 */
	protected boolean getDevicesOnAgent() throws InterruptedException {
		DeviceProto.DeviceList devices = null;
		setRunningStatus(RETRIEVING_DEVICE_LIST);
		AgentGetDevicesWorker devicesWorker = new AgentGetDevicesWorker(ctx, this.channel);
		try {
			devicesWorker.run();
			devices = devicesWorker.getDevices();
		} catch (WorkerException e) {
			alertErrorWithException(e, ERROR_GETTING_DEVICE_LIST_ALERT, ERROR_GETTING_DEVICE_LIST);
			return false;
		}
		devicesOnAgent = DiskSafeFacade.convertDeviceList(devices);
		return true;
	}
}
