package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfoFactory;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.SectorWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.facade.RecoveryPointInfo;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.Volume;
import com.dalralin.backup.server.worker.AgentBackupPartitionTableWorker;
import com.dalralin.backup.server.worker.AgentBackupRequestWorker;
import com.dalralin.backup.server.worker.AgentBackupSpec;
import com.dalralin.backup.server.worker.AgentBackupWorker;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.DatabaseDiscoveryWorker;
import com.dalralin.backup.server.worker.db.DatabaseInstanceDiscoveryWorker;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.misc.UIInsulator;
import com.dalralin.util.safe.ActivationManager;
import com.dalralin.util.safe.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

public class DataProtectionPolicyTask extends BaseMergeTask {
	private static final long serialVersionUID = 1L;

	@I18NMessage(value = "CDP Policies are disabled")
	public static final String cdpDisabledError = decode("");
	@I18NMessage(value = "Could not perform replication")
	public static final String replicationFailedError = decode("");
	@I18NMessage(value = "Error getting device list")
	public static final String deviceListError = decode("");
	@I18NMessage(value = "No devices selected")
	public static final String noDevicesSelectedError = decode("");
	@I18NMessage(value = "No eligible device was found to replicate")
	public static final String noEligibleDeviceError = decode("");
	@I18NMessage(value = "Errors encountered during replication")
	public static final String replicationErrorsSummary = decode("");
	@I18NMessage(value = "Errors encountered during recovery point rotation")
	public static final String rotationErrorsSummary = decode("");
	@I18NMessage(value = "One or more devices failed replication")
	public static final String devicesFailedReplicationSummary = decode("");
	@I18NMessage(value = "One or more devices selected in the disk safe were not eligible for replication")
	public static final String selectedDevicesNotEligibleWarning = decode("");
	@I18NMessage(value = "One or more database instances failed discovery")
	public static final String instanceDiscoveryFailedSummary = decode("");
	@I18NMessage(value = "One or more databases failed discovery")
	public static final String databaseDiscoveryFailedSummary = decode("");
	@I18NMessage(value = "One or more partition table replications failed")
	public static final String partitionTableReplicationFailedSummary = decode("");
	@I18NMessage(value = "Could not detect the agent operating system")
	public static final String osDetectionError = decode("");
	@I18NMessage(value = "Error getting device list")
	public static final String deviceListFetchError = decode("");
	@I18NMessage(value = "Error getting list of available devices from agent")
	public static final String agentDeviceListError = decode("");
	@I18NMessage(value = "The disk safe is configured to select specific devices to replicate, but none have been selected")
	public static final String noSelectedDevicesConfigured = decode("");
	@I18NMessage(value = "The disk safe has specific devices selected for replication and all of them are disabled")
	public static final String allSelectedDevicesDisabled = decode("");
	@I18NMessage(value = "Device {0} ({1}) selected for replication was not found on the agent")
	public static final String selectedDeviceNotFound = decode("");
	@I18NMessage(value = "Device {0} ({1}) is not the expected content type: found ({2} expected ({3})")
	public static final String unexpectedDeviceContentType = decode("");
	@I18NMessage(value = "Your disk safe is configured to replicate all eligible devices and none were found")
	public static final String noEligibleDevicesFound = decode("");
	@I18NMessage(value = "You disk safe has specific devices selected to replicate and none of them were eligible")
	public static final String selectedDevicesNotEligible = decode("");
	@I18NMessage(value = "Error replicating device {0} ({1})")
	public static final String deviceReplicationError = decode("");
	@I18NMessage(value = "Error committing device to recovery point")
	public static final String recoveryPointCommitError = decode("");
	@I18NMessage(value = "Could not merge recovery point #{0}")
	public static final String mergeRecoveryPointError = decode("");
	@I18NMessage(value = "Error removing device {0} ({1}) from recovery point #{2}")
	public static final String removeDeviceFromRecoveryPointError = decode("");
	@I18NMessage(value = "Error opening recovery point for merging: {0}")
	public static final String openRecoveryPointForMergeError = decode("");
	@I18NMessage(value = "Could not create recovery point")
	public static final String createRecoveryPointError = decode("");
	@I18NMessage(value = "Error cleaning up recovery point")
	public static final String cleanupRecoveryPointError = decode("");
	@I18NMessage(value = "Inaccurate quota check")
	public static final String inaccurateQuotaCheck = decode("");
	@I18NMessage(value = "Could not check quotas for path ''{0}''")
	public static final String quotaCheckPathError = decode("");
	@I18NMessage(value = "The storage cache has not yet read the native disk at {0}")
	public static final String nativeDiskNotReadYet = decode("");
	@I18NMessage(value = "The storage cache reported an error reading the native disk at {0}")
	public static final String nativeDiskReadError = decode("");
	@I18NMessage(value = "Failed to determine canonical path for file ''{0}''")
	public static final String canonicalPathError = decode("");
	@I18NMessage(value = "Database ''{0}'' failed discovery")
	public static final String databaseDiscoveryError = decode("");
	@I18NMessage(value = "Failed replication of partition tables on disk ''{0}''")
	public static final String partitionTableReplicationError = decode("");
	@I18NMessage(value = "Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDeviceTypeWarning = decode("");
	@I18NMessage(value = "Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDeviceTypeError = decode("");
	@I18NMessage(value = "Device {0} ({1}) was found on agent but is disabled in the disk safe")
	public static final String disabledDeviceFoundWarning = decode("");
	@I18NMessage(value = "Device {0} ({1}) type {2} is is not eligible for replication because it is not mounted")
	public static final String notMountedDeviceWarning = decode("");
	@I18NMessage(value = "Device {0} ({1}) type {2} is not eligible for replication because it is not mounted. It was last seen mounted at {3}")
	public static final String notMountedLastSeenWarning = decode("");
	@I18NMessage(value = "Retrieving list of available devices from agent")
	public static final String retrievingDevicesStatus = decode("");
	@I18NMessage(value = "Requesting replication of {0} ({1})")
	public static final String requestingReplicationStatus = decode("");
	@I18NMessage(value = "Replicating {0} using full block scan (CDP is out of sync)")
	public static final String fullScanOutOfSyncStatus = decode("");
	@I18NMessage(value = "Replicating {0} using full block scan (Forced by policy)")
	public static final String fullScanForcedStatus = decode("");
	@I18NMessage(value = "Replicating {0} using CDP")
	public static final String cdpReplicationStatus = decode("");
	@I18NMessage(value = "Performing initial replica of {0}")
	public static final String initialReplicaStatus = decode("");
	@I18NMessage(value = "Adding device to recovery point")
	public static final String addingDeviceStatus = decode("");
	@I18NMessage(value = "Merging recovery points")
	public static final String mergingRecoveryPointsStatus = decode("");
	@I18NMessage(value = "Merging recovery point #{0}")
	public static final String mergingRecoveryPointStatus = decode("");
	@I18NMessage(value = "Removing data for device #{0} (#{1}) from recovery point #{2}")
	public static final String removingDeviceDataStatus = decode("");
	@I18NMessage(value = "Recovery point #{0} merged")
	public static final String recoveryPointMergedStatus = decode("");
	@I18NMessage(value = "Could not complete replication on any devices deleting recovery point #{0}")
	public static final String recoveryPointDeletedAfterFailure = decode("");
	@I18NMessage(value = "Keeping {0} recovery points")
	public static final String keepingRecoveryPointsInfo = decode("");
	@I18NMessage(value = "CDP synchronization completed")
	public static final String cdpSyncCompletedInfo = decode("");
	@I18NMessage(value = "Total blocks transferred {0}")
	public static final String totalBlocksInfo = decode("");
	@I18NMessage(value = "Total execution time {0}")
	public static final String executionTimeInfo = decode("");
	@I18NMessage(value = "Blocks per second {0}")
	public static final String blocksPerSecondInfo = decode("");
	@I18NMessage(value = "Disk soft quota has been reached")
	public static final String diskSoftQuotaWarning = decode("");
	@I18NMessage(value = "Disk hard quota has been reached")
	public static final String diskHardQuotaError = decode("");
	@I18NMessage(value = "Terminating replication due to disk hard quota limit")
	public static final String terminatingHardQuotaError = decode("");
	@I18NMessage(value = "Replication will exceed soft quota to keep {0}% free disk space on {1}")
	public static final String replicationExceedsSoftQuota = decode("");
	@I18NMessage(value = "{0} remaining of {1} total capacity ({2}%)")
	public static final String quotaRemainingInfo = decode("");
	@I18NMessage(value = "Replication would exceed hard quota to keep {0}% free disk space on {1}")
	public static final String replicationExceedsHardQuota = decode("");
	@I18NMessage(value = "Failed to read quotas from disk")
	public static final String quotaReadError = decode("");
	@I18NMessage(value = "Failed attempting to clean up recovery point #{0}")
	public static final String cleanupFailedError = decode("");
	@I18NMessage(value = "Recovery point rotation complete")
	public static final String rotationCompleteInfo = decode("");
	@I18NMessage(value = "Your license key is invalid. Please contact Acme Software.")
	public static final String invalidLicenseError = decode("");
	@I18NMessage(value = "Volume soft quota has been reached")
	public static final String volumeSoftQuotaWarning = decode("");
	@I18NMessage(value = "Replication will exceed soft quota of {0} on volume \"{1}\"")
	public static final String volumeSoftQuotaExceeded = decode("");
	@I18NMessage(value = "Volume hard quota has been reached")
	public static final String volumeHardQuotaError = decode("");
	@I18NMessage(value = "Replication would exceed hard quota of {0} on volume \"{1}\"")
	public static final String volumeHardQuotaExceeded = decode("");
	@I18NMessage(value = "A new device has been identified on the agent: {0} ({1}) type ({2})")
	public static final String newDeviceIdentifiedInfo = decode("");
	@I18NMessage(value = "Mapping database instances to devices")
	public static final String mappingDatabasesInfo = decode("");
	@I18NMessage(value = "Performing discovery on databases at {0}:{1} using username ''{2}''")
	public static final String databaseDiscoveryStatus = decode("");
	@I18NMessage(value = "Failed to perform discovery on databases at {0}:{1} using username ''{2}''")
	public static final String databaseDiscoveryFailedError = decode("");
	@I18NMessage(value = "Performing detailed discovery on database ''{0}''")
	public static final String detailedDiscoveryStatus = decode("");
	@I18NMessage(value = "Failed to perform detailed discovery on database ''{0}''")
	public static final String detailedDiscoveryFailedError = decode("");
	@I18NMessage(value = "Databases detected on device, performing discovery")
	public static final String databasesDetectedInfo = decode("");
	@I18NMessage(value = "Performing partition table replication")
	public static final String partitionTableReplicationStatus = decode("");
	@I18NMessage(value = "Performing replication of partition tables on disk ''{0}''")
	public static final String partitionTableReplicatingDiskStatus = decode("");
	@I18NMessage(value = "Could not locate device for database instance at {0}:{1} using username ''{2}'' (data directory path: {3})")
	public static final String deviceNotFoundForDatabaseError = decode("");
	public static final String unlabeledMessage = decode("");
	protected TaskAlert currentAlert = null;
	private DataProtectionPolicySpec dataProtectionSpec;
	private DataProtectionPolicyStats policyStats;
	private boolean hardQuotaReached = false;
	private static final String[] contextKeys = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	/** Reverses the XOR masking applied to the stored message keys. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 86;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 11;
				break;
			case 3:
				mask = 8;
				break;
			default:
				mask = 63;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public DataProtectionPolicyTask(TaskExecutionContext task) {
		super(task);
	}

	@Override
	public boolean scheduleable() {
		return true;
	}

	@Override
	public void run() throws InterruptedException {
		setUp();

		if (!isReplicationAllowed()) {
			return;
		}
		runBackup();
	}

	protected boolean isReplicationAllowed() {
		boolean allowed = true;
		boolean preFailure = LicenseManager.getExistingInstance().isPastExpiry();
		if (allowed) {
			if (preFailure && LicenseManager.getExistingInstance().getExpiryDate() != null) {
				alertError(cdpDisabledError, contextKeys[6],
						LicenseManager.getExistingInstance().getExpiryDate());
				allowed = false;
			} else {
				preFailure = ActivationManager.getInstance().getActivationCount() < 1;
			}
		}
		if (allowed) {
			if (preFailure) {
				alertError(cdpDisabledError, contextKeys[5],
						Integer.valueOf(ActivationManager.getInstance().getActivationCount()));
				allowed = false;
			} else {
				preFailure = !LicenseManager.getExistingInstance().isActive();
			}
		}
		if (allowed) {
			if (preFailure) {
				alertError(cdpDisabledError, invalidLicenseError);
				allowed = false;
			} else {
				allowed = true;
			}
		}
		return allowed;
	}

	@Override
	protected void setUp() {
		super.setUp();
		dataProtectionSpec = (DataProtectionPolicySpec) TaskFacade.getTaskInstanceDataValue(diskSafeTaskInstance,
				contextKeys[0]);
		setContextData(contextKeys[0], dataProtectionSpec);
		policyStats = new DataProtectionPolicyStats(ctx);
		setContextData(contextKeys[1], policyStats);
		saveTaskExecutionContext();

		try {
			checkQuotas();
		} catch (IOException e) {
			assureAlertError(quotaReadError, quotaReadError);
			throw new RuntimeException(e);
		} catch (HardQuotaException e) {
			assureAlertError(diskHardQuotaError, terminatingHardQuotaError);
			throw new RuntimeException(e);
		}
	}

	protected List<Device> fetchAgentDevices() throws InterruptedException {
		DeviceProto.DeviceList agentList = null;
		setRunningStatus(retrievingDevicesStatus);
		AgentGetDevicesWorker worker = new AgentGetDevicesWorker(ctx, channel);
		try {
			worker.run();
			agentList = worker.getDevices();
		} catch (WorkerException e) {
			alertErrorWithException(e, deviceListError, agentDeviceListError);
		}
		return DiskSafeFacade.convertDeviceList(agentList);
	}

	protected boolean containsFileSystemDevice(List<Device> devices) {
		boolean found = false;
		for (Device d : devices) {
			if (d.isFileSystemContentType()) {
				found = true;
				break;
			}
		}
		return found;
	}

	protected Device findMatchingDevice(List<Device> devices, Device match) {
		Device ret = null;
		for (Device d : devices) {
			if (d.getUniqueID().equals(match.getUniqueID())) {
				ret = d;
				break;
			}
		}
		return ret;
	}

	protected Device findNonremovedDevice(Device match) {
		Device ret = null;
		if (match != null) {
			List<Device> devices = dsmd.getNonremovedDevices();
			for (Device d : devices) {
				if (d.getUniqueID().equals(match.getUniqueID())) {
					ret = d;
					break;
				}
			}
		}
		return ret;
	}

	protected boolean isDeviceDisabled(Device match) {
		boolean disabled = false;
		Device nonRemoved = findNonremovedDevice(match);
		if (nonRemoved != null) {
			disabled = !nonRemoved.isEnabled();
		}
		return disabled;
	}

	protected List<Device> selectPartitionTableDevices(List<Device> devices) {
		List<Device> ret = new ArrayList<Device>();
		if (dsmd.getBackupPartitionTables()) {
			for (Device d : devices) {
				if (d.getContentType().equals(Device.ContentType.MBR)) {
					ret.add(d);
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	protected List<Device> selectDevicesForBackup(List<Device> devices) {
		List<Device> ret = new ArrayList<Device>();

		if ((!dsmd.getBackupAllFoundDevices() && dsmd.getNonremovedDevices().isEmpty())
				|| (!dsmd.getBackupAllFoundDevices() && dsmd.allSelectedDevicesDisabled())) {
			assureAlertError(noDevicesSelectedError,
					dsmd.getBackupAllFoundDevices() == false && dsmd.getNonremovedDevices().isEmpty()
							? noSelectedDevicesConfigured : allSelectedDevicesDisabled);
			return ret;
		}

		List<Device> oldDevices = dsmd.getAllDevices();
		if (dsmd.getBackupAllFoundDevices()) {
			for (Device d : devices) {
				if (d.isPartitionTableContentType()) {
					continue;
				}
				if (d.isFileSystemContentType()) {
					if (!oldDevices.contains(d)) {
						d.setEnabled(true);
						info(newDeviceIdentifiedInfo, d.getLastFileSystemProperties().getPrimaryMountPoint(),
								d.getUniqueID(), d.getContentType());
					} else {
						// Updated state of devices
						d.setState(oldDevices.get(oldDevices.indexOf(d)).getState());
					}
					dsmd.mergeDevice(d);
				}
				if (isDeviceDisabled(d)) {
					DataProtectionPolicyDeviceStats stats = policyStats.addDevice(d);
					warn(disabledDeviceFoundWarning, d.getLastFileSystemProperties().getPrimaryMountPoint(),
							d.getUniqueID());
					stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					// Skip the disabled device if present for the agent
					continue;
				}
				if (!d.isFileSystemContentType()) {
					// Only file system devices are replicated; mounted devices of other types are reported
					if (!d.isPartitionTableContentType() && d.isMounted()) {
						info(ineligibleDeviceTypeWarning, d.getLastFileSystemProperties().getPrimaryMountPoint(),
								d.getUniqueID(), d.getContentType());
					}
					continue;
				}
				DataProtectionPolicyDeviceStats stats = policyStats.addDevice(d);
				if (!d.isMounted() && !dsmd.getBackupUnmountedDevices()) {
					warn(notMountedDeviceWarning, d.getLastDevicePath(), d.getUniqueID(), d.getContentType());
					stats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
				} else {
					stats.setState(DataProtectionPolicyDeviceState.TODO);
					ret.add(d);
				}
			}
		} else {
			for (Device d : devices) {
				if (d.isFileSystemContentType()) {
					if (!oldDevices.contains(d)) {
						d.setEnabled(false);
						info(newDeviceIdentifiedInfo, d.getLastFileSystemProperties().getPrimaryMountPoint(),
								d.getUniqueID(), d.getContentType());
					} else {
						// Updated state of devices if present on the
						// disk safe.
						d.setState(oldDevices.get(oldDevices.indexOf(d)).getState());
					}
					dsmd.mergeDevice(d);
				}
			}
			List<Device> selectedDevices = dsmd.getNonremovedDevices();
			for (Device d : selectedDevices) {
				if (d.isPartitionTableContentType()) {
					continue;
				}

				Device match = findMatchingDevice(devices, d);
				if (match == null) {
					DataProtectionPolicyDeviceStats stats = policyStats.addDevice(d);
					if (d.isEnabled()) {
						String propPath = d.getPrimaryMountPoint();
						if (propPath == null) {
							propPath = Msg.createMsg(notMountedDeviceWarning, new Object[0]).toString();
							logError(propPath, d.getUniqueID());
						}
						assureAlertError(selectedDevicesNotEligibleWarning, selectedDeviceNotFound, propPath,
								d.getUniqueID());
						stats.setState(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND);
					} else {
						stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					}
					continue;
				}
				DataProtectionPolicyDeviceStats stats = policyStats.addDevice(match);
				if (!d.isEnabled()) {
					warn(disabledDeviceFoundWarning, d.getLastFileSystemProperties().getPrimaryMountPoint(),
							d.getUniqueID());
					stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					continue;
				}
				if (!d.isFileSystemContentType()) {
					if (d.isPartitionTableContentType()) {
						continue;
					}
					if (match.isMounted()) {
						assureAlertError(selectedDevicesNotEligibleWarning, ineligibleDeviceTypeWarning,
								match.getLastFileSystemProperties().getPrimaryMountPoint(), d.getUniqueID(),
								d.getContentType());
					} else {
						assureAlertError(selectedDevicesNotEligibleWarning, ineligibleDeviceTypeError,
								match.getLastDevicePath(), d.getUniqueID(), d.getContentType());
					}
					stats.setState(DataProtectionPolicyDeviceState.ERROR);
					continue;
				}
				if (!match.isMounted() && !dsmd.getBackupUnmountedDevices()) {
					if (d.getLastFileSystemProperties() == null) {
						assureAlertWarn(selectedDevicesNotEligibleWarning, notMountedDeviceWarning,
								match.getLastDevicePath(), match.getUniqueID(), match.getContentType());
					} else if (d.isMounted()) {
						assureAlertWarn(selectedDevicesNotEligibleWarning, notMountedLastSeenWarning,
								match.getLastDevicePath(), match.getUniqueID(), match.getContentType(),
								d.getLastFileSystemProperties().getPrimaryMountPoint());
					} else {
						assureAlertWarn(selectedDevicesNotEligibleWarning, notMountedDeviceWarning,
								match.getLastDevicePath(), match.getUniqueID(), match.getContentType());
					}
					stats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
					continue;
				}
				if (!match.getContentType().equals(d.getContentType())) {
					assureAlertWarn(selectedDevicesNotEligibleWarning, unexpectedDeviceContentType,
							match.getLastDevicePath(), match.getUniqueID(), match.getContentType(), d.getContentType());
					stats.setState(DataProtectionPolicyDeviceState.ERROR);
					continue;
				}
				stats.setState(DataProtectionPolicyDeviceState.TODO);
				ret.add(match);
			}
		}
		if (ret.isEmpty()) {
			assureAlertError(noEligibleDeviceError,
					dsmd.getBackupAllFoundDevices() ? noEligibleDevicesFound : selectedDevicesNotEligible);
		}
		return ret;
	}

	protected void runBackup() throws InterruptedException {
		boolean devicesExpected = false;

		boolean diskSafeOpened = openDiskSafe();
		if (!diskSafeOpened) {
			return;
		}
		try {
			devicesExpected = connectAndAuthenticate();
			if (devicesExpected) {
				setContextData(contextKeys[4], dsmd.getEncryptionType());
				setContextData(contextKeys[2], dsmd.getCompType());
				setContextData(contextKeys[3], dsmd.getCompLevel());
				saveTaskExecutionContext();
			} else {
				return;
			}
			List<Device> devices = this.fetchAgentDevices();
			List<Device> deviceList = this.selectDevicesForBackup(devices);
			List<Device> partitionTableDeviceList = this.selectPartitionTableDevices(devices);
			EventFacade.fireDiskSafeUpdated(diskSafePointer);
			saveTaskExecutionContext();

			// Lookup on existence of databases
			Map<Device, List<InstanceDiscovery>> instanceMap = new HashMap<Device, List<InstanceDiscovery>>();
			if (agent.isMySQLAddOnEnabled() && !dataProtectionSpec.getDatabaseInstances().isEmpty()) {
				info(mappingDatabasesInfo);
				// Setup map of <mountPoint, Device>
				Map<String, Device> mountPointMap = new HashMap<String, Device>();
				for (Device d : deviceList) {
					for (String mountPoint : d.getLastFileSystemProperties().getMountPoints()) {
						mountPointMap.put(mountPoint, d);
					}
				}
				for (DatabaseInstanceSpec spec : dataProtectionSpec.getDatabaseInstances()) {
					// Use the agent hostname unless an alternate hostname is configured
					if (!spec.getUseAlternateHostname()) {
						spec.setHostname(agent.getHostname());
					}
					DatabaseConnection conn = DatabaseConnectionFactory
							.getDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec));
					DatabaseInstanceDiscoveryWorker worker = new DatabaseInstanceDiscoveryWorker(ctx, conn);
					try {
						worker.run();
						InstanceDiscovery discovery = worker.getInstanceDiscovery();
						String dataDir = discovery.getDataDir();
						String matchingPath = "";
						for (String mountPoint : mountPointMap.keySet()) {
							if (osFlags == CommonProto.SystemVersionInfo.OsFlags.Linux) {
								if (dataDir.startsWith(mountPoint) && mountPoint.length() > matchingPath.length()) {
									matchingPath = mountPoint;
								}
							} else {
								if (osFlags == CommonProto.SystemVersionInfo.OsFlags.Unknown) {
									info(osDetectionError);
								}
								if (dataDir.toLowerCase().startsWith(mountPoint.toLowerCase())
										&& mountPoint.length() > matchingPath.length()) {
									matchingPath = mountPoint;
								}
							}
						}
						if (matchingPath.equals("")) {
							assureAlertWarn(instanceDiscoveryFailedSummary, deviceNotFoundForDatabaseError,
									spec.getHostname(), spec.getPortNumber(), spec.getUsername(), dataDir);
							continue;
						}
						Device matchingDevice = mountPointMap.get(matchingPath);
						if (!instanceMap.containsKey(matchingDevice)) {
							instanceMap.put(matchingDevice, new ArrayList<InstanceDiscovery>());
						}
						discovery.setPortNumber(spec.getPortNumber());
						discovery.setUsername(spec.getUsername());
						discovery.setPassword(spec.getPassword());
						discovery.setAlternateDataDir(spec.getDataDir());
						discovery.setAlternateInstallDir(spec.getInstallDir());
						instanceMap.get(matchingDevice).add(discovery);
					} catch (WorkerException e) {
						assureAlertWarnWithException(e, instanceDiscoveryFailedSummary, deviceNotFoundForDatabaseError,
								spec.getHostname(), spec.getPortNumber(), spec.getUsername());
					} finally {
						if (conn.connected()) {
							try {
								conn.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			RecoveryPoint rp = dsmd.newRecoveryPoint(DiskSafeFacade.convertOSType(osFlags));
			EventFacade.fireRecoveryPointCreated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			try {
				policyStats.setRecoveryPointID(rp.getId());
				policyStats.setCreatedOnTimestamp(rp.getCreatedOnTimestamp());
				saveTaskExecutionContext();
				if (dsmd.getBackupPartitionTables()) {
					writePartitionTables(rp, partitionTableDeviceList);
				}
				List<AgentBackupSpec> specList = buildBackupSpecs(rp, deviceList,
						dataProtectionSpec.getExcludeKnownDiskSafes(), instanceMap);
				runBackupSpecs(rp, specList);
				rp.backupFinished();
				rp.save();
			} finally {
				try {
					if (dsmd.cleanupRecoveryPoint(rp.getId(), true)) {
						info(recoveryPointDeletedAfterFailure, rp.getId());
					}
				} catch (Throwable e) {
					logErrorException(new LocalizedException(e), cleanupFailedError, rp.getId());
				}
				rp.close();
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			}
			info(cdpSyncCompletedInfo);
			mergeOldRecoveryPoints();
		} catch (MetaDataException e) {
			alertErrorWithException(e, replicationFailedError, createRecoveryPointError);
		} finally {
			returnDiskSafe();
			closeConnection();
		}
	}

	private void checkQuotas() throws IOException, HardQuotaException {
		ServerProperties sprops = ServerFacade.getServerProperties();
		Integer hardQuota = sprops.getHardQuota();
		Integer softQuota = sprops.getSoftQuota();
		Set<File> files = new HashSet<File>();
		files.add(new File(new File("").getCanonicalPath()));
		files.add(diskSafePointer.getDiskSafeFile());
		List<Object> found = new ArrayList<Object>();
		for (File f : files) {
			String canonicalPath = null;
			NativeDiskCacheEntry cacheEntry = null;
			try {
				canonicalPath = f.getCanonicalPath();
			} catch (IOException e) {
				assureAlertWarn(inaccurateQuotaCheck, canonicalPathError, f.getPath());
				continue;
			}
			try {
				cacheEntry = NativeDiskCache.getInstance().getCacheEntry(canonicalPath);
			} catch (CacheUpdateException e) {
				assureAlertWarnWithException(e, inaccurateQuotaCheck, nativeDiskReadError, canonicalPath);
				continue;
			}
			if (!cacheEntry.getLoaded()) {
				assureAlertWarn(inaccurateQuotaCheck, nativeDiskNotReadYet, canonicalPath);
				continue;
			}
			if (cacheEntry.getLoadException() != null) {
				assureAlertWarnWithException(cacheEntry.getLoadException(), inaccurateQuotaCheck, nativeDiskReadError,
						canonicalPath);
				continue;
			}
			NativeDisk nd = cacheEntry.getNativeDisk();
			if (!found.contains(nd.getDevice())) {
				found.add(nd.getDevice());
			} else {
				continue;
			}
			Long freeBytes = nd.getFreeBytes();
			Long capacityBytes = nd.getCapacityBytes();
			Double freePercentage = (((double) freeBytes / capacityBytes) * 100);
			if (Double.compare(freePercentage, hardQuota) < 0) {
				assureAlertError(diskHardQuotaError, diskHardQuotaError);
				assureAlertError(diskHardQuotaError, replicationExceedsHardQuota, hardQuota, nd.getDevice());
				assureAlertError(diskHardQuotaError, quotaRemainingInfo,
						NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
						NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercentage.longValue());
				throw new HardQuotaException();
			} else if (Double.compare(freePercentage, softQuota) < 0) {
				if (TaskFacade.containsAlertWithKey(ctx, diskSoftQuotaWarning) == null) {
					assureAlertWarn(diskSoftQuotaWarning, diskSoftQuotaWarning);
					assureAlertWarn(diskSoftQuotaWarning, replicationExceedsSoftQuota, softQuota, nd.getDevice());
					assureAlertWarn(diskSoftQuotaWarning, quotaRemainingInfo,
							NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
							NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercentage.longValue());
				}
			}
		}

		if (diskSafePointer.getVolume() == null) {
			return;
		}
		Volume v = diskSafePointer.getVolume();
		VolumeCacheEntry vce = (VolumeCacheEntry) VolumeCache.getInstance().getCacheEntry(v);
		Double softVolumeQuota = v.getSoftQuota();
		Double hardVolumeQuota = v.getHardQuota();
		com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType qType = v.getVolumeQuotaType();
		Double used = 0.0;
		String softFormatted = null;
		String hardFormatted = null;
		String remainingFormatted = null;
		switch (qType) {
		case ON_DISK_SIZE:
			used = vce.getOnDiskSize().doubleValue();
			softFormatted = NonLocalizedByteSizeFormatter.getFriendlyString(softVolumeQuota);
			hardFormatted = NonLocalizedByteSizeFormatter.getFriendlyString(hardVolumeQuota);
			remainingFormatted = NonLocalizedByteSizeFormatter
					.getFriendlyString(Double.valueOf(hardVolumeQuota.doubleValue() - used.doubleValue()));
			break;
		case DELTA_SIZE:
			used = vce.getTotalDeltaSize().doubleValue();
			softFormatted = NonLocalizedByteSizeFormatter.getFriendlyString(softVolumeQuota);
			hardFormatted = NonLocalizedByteSizeFormatter.getFriendlyString(hardVolumeQuota);
			remainingFormatted = NonLocalizedByteSizeFormatter
					.getFriendlyString(Double.valueOf(hardVolumeQuota.doubleValue() - used.doubleValue()));
			break;
		default:
			break;
		}
		Double vFreePercentage = (hardVolumeQuota - used) / hardVolumeQuota * 100.0;
		if (used > hardVolumeQuota) {
			if (TaskFacade.containsAlertWithKey(ctx, volumeHardQuotaError) == null) {
				assureAlertWarn(volumeHardQuotaError, volumeHardQuotaError);
				assureAlertWarn(volumeHardQuotaError, volumeHardQuotaExceeded, hardFormatted, v.getName());
				assureAlertWarn(volumeHardQuotaError, quotaRemainingInfo, remainingFormatted, hardFormatted,
						vFreePercentage.longValue());
			}
			throw new HardQuotaException();
		} else if (used > softVolumeQuota) {
			if (TaskFacade.containsAlertWithKey(ctx, volumeSoftQuotaWarning) == null) {
				assureAlertWarn(volumeSoftQuotaWarning, volumeSoftQuotaWarning);
				assureAlertWarn(volumeSoftQuotaWarning, volumeSoftQuotaExceeded, softFormatted, v.getName());
				assureAlertWarn(volumeSoftQuotaWarning, quotaRemainingInfo, remainingFormatted, hardFormatted,
						vFreePercentage.longValue());
			}
		}
	}

	static final Comparator<RecoveryPoint> recoveryPointOrder = new Comparator<RecoveryPoint>() {
		@Override
		public int compare(RecoveryPoint o1, RecoveryPoint o2) {
			return o1.getId().compareTo(o2.getId());
		}
	};

	private List<Long> findExpiredRecoveryPointIds() throws InterruptedException {
		List<Long> ret = new ArrayList<Long>();
		Integer max = dataProtectionSpec.getRecoveryPointLimit();
		info(keepingRecoveryPointsInfo, max);
		List<RecoveryPoint> rps = dsmd.getNondeletedRecoveryPoints();
		List<RecoveryPoint> goodRps = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> expiredRps = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> rotatableRps = new ArrayList<RecoveryPoint>();
		// Latest recovery point holding a complete membership for each device
		Map<Object, RecoveryPoint> seeds = new HashMap<Object, RecoveryPoint>();
		for (RecoveryPoint rp : rps) {
			for (RecoveryPointMembership mbrs : rp.getRecoveryPointMemberships()) {
				RecoveryPointMembership.MemberState mbrState = mbrs.getState();
				if (mbrState == RecoveryPointMembership.MemberState.COMPLETE) {
					seeds.put(mbrs.getUniqueID(), rp);
				}
			}
			if (rp.getState() != RecoveryPoint.RecoveryPointState.BACKINGUP
					&& rp.getState() != RecoveryPoint.RecoveryPointState.DELETING
					&& rp.getState() != RecoveryPoint.RecoveryPointState.LOCKED) {
				expiredRps.add(rp);
				rotatableRps.add(rp);
			}
			if (rp.getState() == RecoveryPoint.RecoveryPointState.AVAILABLE) {
				goodRps.add(rp);
			}
		}
		for (RecoveryPoint seedRp : seeds.values()) {
			expiredRps.remove(seedRp);
		}
		if (rotatableRps.size() > max) {
			Integer min = Math.min(rotatableRps.size() - max, expiredRps.size());
			Collections.sort(expiredRps, recoveryPointOrder);
			for (int i = 0; i < min; i++) {
				ret.add(expiredRps.get(i).getId());
			}
		}
		return ret;
	}

	private void mergeOldRecoveryPoints() throws InterruptedException {
		checkInterrupt();
		List<Long> oldIds = findExpiredRecoveryPointIds();
		if (!oldIds.isEmpty()) {
			setRunningStatus(mergingRecoveryPointsStatus);
			setContextData(contextKeys[7], new ArrayList<Long>(oldIds));
			saveTaskExecutionContext();
			doMerge(oldIds);
			info(rotationCompleteInfo);
		}
	}

	private List<AgentBackupSpec> buildBackupSpecs(RecoveryPoint rp, List<Device> deviceList, Boolean excludeKnownDS,
			Map<Device, List<InstanceDiscovery>> instanceMap) {
		List<AgentBackupSpec> bslist = new ArrayList<AgentBackupSpec>();
		List<FileExclusion> autoExcludes = new ArrayList<FileExclusion>();
		if (UIInsulator.getInstance().isStandardEdition() && excludeKnownDS) {
			List<DiskSafePointer> dspList = DiskSafeFacade.getDiskSafePointers(agent);
			for (DiskSafePointer dsp : dspList) {
				autoExcludes.add(new FileExclusion(dsp.getDiskSafePath(), true, false));
			}
		}
		for (Device d : deviceList) {
			AgentBackupSpec bs = new AgentBackupSpec();
			bs.setDiskSafePointer(diskSafePointer);
			bs.setDiskSafePath(diskSafePointer.getFullDiskSafePath());
			bs.setCompressionLevel(dsmd.getCompLevel());
			bs.setCompressionType(dsmd.getCompType());
			bs.setEncryptionType(dsmd.getEncryptionType());
			bs.setRecoveryPointID(rp.getId());
			bs.setSeed(rp.wouldNewDeviceBeSeed(d.getUniqueID()));
			bs.setLastSessionKey(rp.getLastSessionKey(d.getUniqueID()));
			bs.setEncryptNet(true);
			bs.setForceMD5(dataProtectionSpec.getForceMD5());
			bs.setSkipAllVSSWriters(dataProtectionSpec.getSkipAllVSSWriters());
			bs.setExcludeKnownDiskSafes(dataProtectionSpec.getExcludeKnownDiskSafes());
			ArrayList<FileExclusion> excludes = ExcludeUtil.compileSelectedExclusions(
					dataProtectionSpec.getFileAndFolderExcludes(),
					osFlags.equals(CommonProto.SystemVersionInfo.OsFlags.Windows));
			excludes.addAll(autoExcludes);
			excludes.addAll(dataProtectionSpec.getAdvancedExcludes());
			bs.setExclusions(excludes);
			bs.setDeviceID(d.getUniqueID());
			bs.setLastDevicePath(d.getLastDevicePath());
			bs.setLastDeviceSize(d.getLastDeviceSize());
			bs.setDeviceType(d.getDeviceType());
			bs.setContentType(d.getContentType());
			bs.setLastDiskInfo(d.getLastDiskInfo());
			bs.setLastFileSystemProperties(d.getLastFileSystemProperties());
			bs.setDatabaseInstances(instanceMap.get(d));
			bslist.add(bs);
		}
		return bslist;
	}

	private void writePartitionTables(RecoveryPoint rp, List<Device> deviceList) throws InterruptedException {
		setRunningStatusAndLogInfo(partitionTableReplicationStatus);
		for (Device d : deviceList) {
			setRunningStatusAndLogInfo(partitionTableReplicatingDiskStatus, d.getLastDevicePath());
			boolean partOk = false;
			SectorWriter writer = rp.startAddPartitionTableMember(d.getUniqueID(), d.getDeviceType(),
					d.getContentType(), d.getLastDeviceSize(), d.getLastDevicePath(), d.getLastDiskInfo(),
					d.getLastFileSystemProperties(), RecoveryPointMembership.BackupType.PARTITION_TABLE);
			writer.startTransaction();
			try {
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
				AgentBackupPartitionTableWorker worker = new AgentBackupPartitionTableWorker(ctx, channel,
						d.getUniqueID());
				worker.run();
				partOk = worker.getSuccessful();
				if (partOk) {
					Map<Long, byte[]> sectorData = worker.getSectorDataMap();
					for (long offset : sectorData.keySet()) {
						writer.addSector(offset, sectorData.get(offset));
					}
				}
			} catch (WorkerException rpx) {
				assureAlertErrorWithException(rpx, partitionTableReplicationFailedSummary,
						partitionTableReplicationError, d.getLastDevicePath());
			} finally {
				writer.close(partOk);
				rp.memberComplete(partOk, d.getUniqueID(), null);
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			}
		}
	}

	private void runBackupSpecs(RecoveryPoint rp, List<AgentBackupSpec> specList) throws InterruptedException {
		for (AgentBackupSpec spec : specList) {
			try {
				checkQuotas();
			} catch (IOException e) {
				assureAlertError(quotaReadError, quotaReadError);
				break;
			} catch (HardQuotaException e) {
				assureAlertError(diskHardQuotaError, terminatingHardQuotaError);
				break;
			}
			backupDevice(rp, spec);
			if (hardQuotaReached) {
				break;
			}
		}
	}

	private void backupDevice(RecoveryPoint rp, AgentBackupSpec spec) throws InterruptedException {
		boolean workerOk = false;
		String deviceID = spec.getDeviceID();
		DataProtectionPolicyDeviceStats ds = policyStats.getStatsForDevice(spec.getDeviceID());
		try {
			checkInterrupt();
			if (ds != null) {
				ds.startedDevice();
			}
			saveTaskExecutionContext();
			String propPath = spec.getLastFileSystemProperties().getPrimaryMountPoint();
			setRunningStatusAndLogInfo(requestingReplicationStatus, propPath, deviceID);
			byte[] sessionKey = null;
			AgentBackupRequestWorker brworker = new AgentBackupRequestWorker(ctx, channel,
					BackupProto.BackupRequest.BackupMode.AllBlocks, spec, ds);
			try {
				brworker.run();
			} catch (AgentWorkerException e) {
				assureAlertErrorWithException(e, devicesFailedReplicationSummary, deviceReplicationError, propPath,
						deviceID);
				return;
			}
			policyStats.setDefaultPathsExcluded(brworker.getDefaultPathsExcluded());
			saveTaskExecutionContext();
			List<DatabaseInstance> dbInstances = new ArrayList<DatabaseInstance>();
			if (spec.getDatabaseInstances() != null) {
				info(databasesDetectedInfo);
				for (InstanceDiscovery discovery : spec.getDatabaseInstances()) {
					DatabaseInstance dbInstance = DatabaseFacade.translateForMetaData(discovery);
					List<Database> dbs = new ArrayList<Database>();
					DatabaseConnection conn = discovery.getConnection();
					for (DatabaseDiscovery dd : discovery.getDatabases()) {
						info(detailedDiscoveryStatus, dd.getName());
						DatabaseDiscoveryWorker ddWorker = new DatabaseDiscoveryWorker(ctx, conn, dd, true);
						try {
							ddWorker.run();
							Database mdDatabase = DatabaseFacade.translateForMetaData(ddWorker.getDatabaseDiscovery());
							mdDatabase.setDatabaseInstance(dbInstance);
							dbs.add(mdDatabase);
						} catch (WorkerException e) {
							assureAlertErrorWithException(e, databaseDiscoveryFailedSummary,
									databaseDiscoveryError, dd.getName());
						}
					}
					dbInstance.setDatabases(dbs);
					dbInstances.add(dbInstance);
				}
			}
			sessionKey = brworker.getNewSessionKey();
			checkInterrupt();
			spec.getLastFileSystemProperties().setNumberOfBlocks(brworker.getFileSystemNumBlocks());
			spec.getLastFileSystemProperties().setAllocatedBlocks(brworker.getFileSystemNumAllocatedBlocks());
			if (spec.getSeed()) {
				setRunningStatusAndLogInfo(initialReplicaStatus, propPath);
				spec.setBackupType(RecoveryPointMembership.BackupType.SEED);
			} else if (!brworker.getNeedMd5s()) {
				setRunningStatusAndLogInfo(cdpReplicationStatus, propPath);
				spec.setBackupType(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
			} else if (spec.getForceMD5()) {
				setRunningStatusAndLogInfo(fullScanForcedStatus, propPath);
				spec.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
			} else {
				setRunningStatusAndLogInfo(fullScanOutOfSyncStatus, propPath);
				spec.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
			}
			if (ds != null) {
				ds.setBackupType(spec.getBackupType());
			}
			setVerboseRunningStatus(addingDeviceStatus);
			BlockWriter blockWriter = null;
			try {
				blockWriter = rp.startAddMember(deviceID, spec.getDeviceType(), spec.getContentType(),
						spec.getLastDeviceSize(), spec.getLastDevicePath(), spec.getLastDiskInfo(),
						spec.getLastFileSystemProperties(), spec.getBackupType(), dbInstances);
			} catch (BlockStoreException rib) {
				assureAlertErrorWithException(rib, devicesFailedReplicationSummary, deviceReplicationError, propPath,
						deviceID);
				return;
			}
			checkInterrupt();
			EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			saveTaskExecutionContext();
			AgentBackupWorker biworker = null;
			try {
				BlockReader reader = rp.getLastRecoveryPointReader(deviceID, null);
				try {
					RecoveryPointReader rpr = null;
					if (reader != null) {
						rpr = reader.getRecoveryPointReader();
					}
					checkInterrupt();
					biworker = new AgentBackupWorker(ctx, channel, BackupProto.BackupRequest.BackupMode.AllBlocks,
							spec, blockWriter.getRecoveryPointWriter(), rpr, ds);
					checkInterrupt();
					biworker.run();
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			} catch (AgentWorkerException ibx) {
				if (ibx.getCause() instanceof HardQuotaException) {
					assureAlertError(diskHardQuotaError, terminatingHardQuotaError);
					hardQuotaReached = true;
				} else {
					assureAlertErrorWithException(ibx, devicesFailedReplicationSummary, deviceReplicationError, propPath,
							deviceID);
				}
				return;
			} catch (BlockStoreException rib) {
				assureAlertErrorWithException(rib, devicesFailedReplicationSummary, deviceReplicationError, propPath,
						deviceID);
				return;
			} finally {
				if (biworker != null) {
					if (biworker.getWorkerState() == IAgentWorker.WorkerState.SUCCESS) {
						workerOk = true;
					}
				}
				try {
					rp.finishAddNewMember(workerOk, deviceID, blockWriter, sessionKey);
				} catch (BlockStoreException rib) {
					assureAlertErrorWithException(rib, devicesFailedReplicationSummary, deviceReplicationError,
							propPath, deviceID);
					workerOk = false;
				}
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			}
		} finally {
			if (ds != null) {
				ds.finishedDevice(workerOk);
			}
			saveTaskExecutionContext();
		}
	}
}
