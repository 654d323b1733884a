/*
 * Runs one continuous-data-protection replication pass for a disk safe: after license, activation
 * and free-space checks, it opens the disk safe, connects to the agent, lists the agent's devices
 * and picks which to copy, maps configured database instances to devices by mount point, then
 * creates a recovery point and replicates partition tables and each chosen device into it.
 * Per-device progress goes into a DataProtectionPolicyStats object that is kept in the task
 * execution context and saved after most steps. Quotas are checked in setUp and again before each
 * device, and a hard quota stops the pass. After the recovery point is closed, older points beyond
 * the configured limit are handed to doMerge for rotation.
 */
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

/**
 * Extends the base merge task so that, after replicating, expired recovery points can be merged
 * with doMerge; dsmd, agent, channel, osFlags, diskSafePointer and ctx used below come from the
 * superclass hierarchy.
 */
public class DataProtectionPolicyTask extends BaseMergeTask {
	private static final long serialVersionUID = 1L;

	/**
	 * Each message constant pairs an I18NMessage default text with a key built by decode when the
	 * class loads; the keys go to the alert, warn and info helpers, and several keys serve both as
	 * an alert group and as the message inside it.
	 */
	@I18NMessage(value = "CDP Policies are disabled")
	public static final String cdpDisabledError = decode("\027\014nzK%NFiV8NhlO{\020ddV5\011n{\0227\022n%[?\023jjS3\004");
	@I18NMessage(value = "Could not perform replication")
	public static final String replicationFailedError = decode("\023\022ygM%NFiV8NhgJ:\004&fP\"M{mM0\017ye\022$\005{dV5\001\177aP8");
	@I18NMessage(value = "Error getting device list")
	public static final String deviceListError = decode("\023\022ygM%NFiV8NnzM9\022&zZ7\004bfX{\004n~V5\005&dV%\024");
	@I18NMessage(value = "No devices selected")
	public static final String noDevicesSelectedError = decode("\023\022ygM%NFiV8Neg\0222\005}a\\3\023&{Z:\005h|Z2");
	@I18NMessage(value = "No eligible device was found to replicate")
	public static final String noEligibleDeviceError = decode("\023\022ygM%NFiV8Neg\0223\014boV4\014n%[3\026bkZ{\006d}Q2M\177g\022$\005{dV5\001\177m");
	@I18NMessage(value = "Errors encountered during replication")
	public static final String replicationErrorsSummary = decode("\027\014nzK%NFiV8NnzM9\022x%Z8\003d}Q\"\005ym[{\004~zV8\007&zZ&\014bk^\"\011df");
	@I18NMessage(value = "Errors encountered during recovery point rotation")
	public static final String rotationErrorsSummary = decode("\027\014nzK%NFiV8NnzM9\022x%Z8\003d}Q\"\005ym[{\004~zV8\007&zZ5\017}mM/M{gV8\024&zP\"\001\177aP8");
	@I18NMessage(value = "One or more devices failed replication")
	public static final String devicesFailedReplicationSummary = decode("\027\014nzK%NFiV8NdfZ{\017y%R9\022n%[3\026bkZ%MmiV:\005o%M3\020ga\\7\024bgQ");
	@I18NMessage(value = "One or more devices selected in the disk safe were not eligible for replication")
	public static final String selectedDevicesNotEligibleWarning = decode("\027\014nzK%NFiV8NxmS3\003\177m[{\004n~V5\005x%Q9\024&mS?\007bjS3MmgM{\022nxS?\003j|V9\016");
	@I18NMessage(value = "One or more database instances failed discovery")
	public static final String instanceDiscoveryFailedSummary = decode("\027\014nzK%NFiV8NdfZ{\017y%R9\022n%[7\024jj^%\005&aQ%\024jf\\3\023&n^?\014nl\0222\011xkP \005yq");
	@I18NMessage(value = "One or more databases failed discovery")
	public static final String databaseDiscoveryFailedSummary = decode("\027\014nzK%NFiV8NdfZ{\017y%R9\022n%[7\024jj^%\005x%Y7\011gm[{\004b{\\9\026nzF");
	@I18NMessage(value = "One or more partition table replications failed")
	public static final String partitionTableReplicationFailedSummary = decode("\027\014nzK%NFiV8NdfZ{\017y%R9\022n%O7\022\177aK?\017e%K7\002gm\022$\005{dV5\001\177aP8\023&n^?\014nl");
	@I18NMessage(value = "Could not detect the agent operating system")
	public static final String osDetectionError = decode("\023\022ygM%NFiV8NhgJ:\004&fP\"MomK3\003\177%^1\005e|\0229\020nz^\"\011eo\022%\031x|Z;");
	@I18NMessage(value = "Error getting device list")
	public static final String deviceListFetchError = decode("\023\022ygM%NFiV8NnzM9\022&nZ\"\003caQ1MomI?\003n%S?\023\177");
	@I18NMessage(value = "Error getting list of available devices from agent")
	public static final String agentDeviceListError = decode("\023\022ygM%NFiV8NnzM9\022&oZ\"\024bfX{\001}iV:\001idZ{\004n~V5\005x%Y$\017f%^1\005e|");
	@I18NMessage(value = "The disk safe is configured to select specific devices to replicate, but none have been selected")
	public static final String noSelectedDevicesConfigured = decode("\023\022ygM%NFiV8Neg\022%\005gm\\\"\005o%[3\026bkZ%MhgQ0\011l}M3\004");
	@I18NMessage(value = "The disk safe has specific devices selected for replication and all of them are disabled")
	public static final String allSelectedDevicesDisabled = decode("\023\022ygM%NFiV8NjdS{\023ndZ5\024nl\0222\005}a\\3\023&lV%\001idZ2");
	@I18NMessage(value = "Device {0} ({1}) selected for replication was not found on the agent")
	public static final String selectedDeviceNotFound = decode("\023\022ygM%NFiV8NxmS3\003\177m[{\004n~V5\005&fP\"MmgJ8\004&gQ{\001lmQ\"");
	@I18NMessage(value = "Device {0} ({1}) is not the expected content type: found ({2} expected ({3})")
	public static final String unexpectedDeviceContentType = decode("\023\022ygM%NFiV8N~fZ.\020nkK3\004&lZ \011hm\0225\017e|Z8\024&|F&\005");
	@I18NMessage(value = "Your disk safe is configured to replicate all eligible devices and none were found")
	public static final String noEligibleDevicesFound = decode("\023\022ygM%NFiV8Neg\0223\014boV4\014n%[3\026bkZ%MmgJ8\004");
	@I18NMessage(value = "You disk safe has specific devices selected to replicate and none of them were eligible")
	public static final String selectedDevicesNotEligible = decode("\023\022ygM%NFiV8NxmS3\003\177m[{\004n~V5\005x%Q9\024&mS?\007bjS3");
	@I18NMessage(value = "Error replicating device {0} ({1})")
	public static final String deviceReplicationError = decode("\023\022ygM%NFiV8NnzM9\022&zZ&\014bk^\"\011eo\0222\005}a\\3");
	@I18NMessage(value = "Error committing device to recovery point")
	public static final String recoveryPointCommitError = decode("\023\022ygM%NFiV8NnzM9\022&kP;\015b|K?\016l%[3\026bkZ{\024d%M3\003d~Z$\031&xP?\016\177");
	@I18NMessage(value = "Could not merge recovery point #{0}")
	public static final String mergeRecoveryPointError = decode("\023\022ygM%NFiV8NhgJ:\004&fP\"MfmM1\005&zZ5\017}mM/M{gV8\024");
	@I18NMessage(value = "Error removing device {0} ({1}) from recovery point #{2}")
	public static final String removeDeviceFromRecoveryPointError = decode("\023\022ygM%NFiV8NnzM9\022&zZ;\017}aQ1MomI?\003n%[7\024j%Y$\017f%M3\003d~Z$\031&xP?\016\177");
	@I18NMessage(value = "Error opening recovery point for merging: {0}")
	public static final String openRecoveryPointForMergeError = decode("\023\022ygM%NFiV8NnzM9\022&gO3\016bfX{\022nkP \005yq\022&\017bfK{\006dz\022;\005yoV8\007");
	@I18NMessage(value = "Could not create recovery point")
	public static final String createRecoveryPointError = decode("\023\022ygM%NFiV8NhgJ:\004&fP\"MhzZ7\024n%M3\003d~Z$\031&xP?\016\177");
	@I18NMessage(value = "Error cleaning up recovery point")
	public static final String cleanupRecoveryPointError = decode("\023\022ygM%NFiV8NnzM9\022&kS3\001eaQ1M~x\022$\005hgI3\022r%O9\011e|");
	@I18NMessage(value = "Inaccurate quota check")
	public static final String inaccurateQuotaCheck = decode("\023\022ygM%NFiV8Nbf^5\003~z^\"\005&yJ9\024j%\\>\005hc");
	@I18NMessage(value = "Could not check quotas for path ''{0}''")
	public static final String quotaCheckPathError = decode("\023\022ygM%NFiV8NhgJ:\004&fP\"Mh`Z5\013&yJ9\024j{\0220\017y%O7\024c");
	@I18NMessage(value = "The storage cache has not yet read the native disk at {0}")
	public static final String nativeDiskNotReadYet = decode("\023\022ygM%NFiV8Nx|P$\001lm\0225\001h`Z{\010j{\0228\017\177%F3\024&zZ7\004&|W3MeiK?\026n%[?\023`");
	@I18NMessage(value = "The storage cache reported an error reading the native disk at {0}")
	public static final String nativeDiskReadError = decode("\023\022ygM%NFiV8Nx|P$\001lm\0225\001h`Z{\022nxP$\024nl\0227\016&mM$\017y%M3\001oaQ1M\177`Z{\016j|V \005&lV%\013");
	@I18NMessage(value = "Failed to determine canonical path for file ''{0}''")
	public static final String canonicalPathError = decode("\023\022ygM%NFiV8NmiV:\005o%K9MomK3\022faQ1MhiQ9\016bk^:M{iK>MmgM{\006bdZ");
	@I18NMessage(value = "Database ''{0}'' failed discovery")
	public static final String databaseDiscoveryError = decode("\023\022ygM%NFiV8NoiK7\002j{Z{\006jaS3\004&lV%\003d~Z$\031");
	@I18NMessage(value = "Failed replication of partition tables on disk ''{0}''")
	public static final String partitionTableReplicationError = decode("\023\022ygM%NFiV8NmiV:\005o%M3\020ga\\7\024bgQ{\017m%O7\022\177aK?\017e%K7\002gmL{\017e%[?\023`");
	@I18NMessage(value = "Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDeviceTypeWarning = decode("\033\005x{^1\005x&r7\011e&[3\026bkZ{\024rxZ{\016d|\0223\014boV4\014n%Y9\022&zZ&\014bk^\"\011df");
	@I18NMessage(value = "Device {0} ({1}) of type {2} is not an eligible type for replication")
	public static final String ineligibleDeviceTypeError = decode("\023\022ygM%NFiV8NomI?\003n%K/\020n%Q9\024&mS?\007bjS3MmgM{\022nxS?\003j|V9\016");
	@I18NMessage(value = "Device {0} ({1}) was found on agent but is disabled in the disk safe")
	public static final String disabledDeviceFoundWarning = decode("\033\005x{^1\005x&r7\011e&[3\026bkZ{\006d}Q2Mdf\0227\007nfK{\002~|\0222\011xi]:\005o%V8MoaL=MxiY3");
	@I18NMessage(value = "Device {0} ({1}) type {2} is is not eligible for replication because it is not mounted")
	public static final String notMountedDeviceWarning = decode("\033\005x{^1\005x&r7\011e&[3\026bkZ{\016d|\0223\014boV4\014n%Q9\024&eP#\016\177m[");
	@I18NMessage(value = "Device {0} ({1}) type {2} is not eligible for replication because it is not mounted. It was last seen mounted at {3}")
	public static final String notMountedLastSeenWarning = decode("\033\005x{^1\005x&r7\011e&[3\026bkZ{\016d|\0223\014boV4\014n%Q9\024&eP#\016\177m[{\014j{K{\023nmQ");
	@I18NMessage(value = "Retrieving list of available devices from agent")
	public static final String retrievingDevicesStatus = decode("\033\005x{^1\005x&r7\011e&M3\024yaZ \011eo\022:\011x|\0229\006&iI7\011gi]:\005&lZ \011hmL{\006ygR{\001lmQ\"");
	@I18NMessage(value = "Requesting replication of {0} ({1})")
	public static final String requestingReplicationStatus = decode("\033\005x{^1\005x&r7\011e&M3\021~mL\"\011eo\022$\005{dV5\001\177aP8Mdn\0222\005}a\\3");
	@I18NMessage(value = "Replicating {0} using full block scan (CDP is out of sync)")
	public static final String fullScanOutOfSyncStatus = decode("\033\005x{^1\005x&r7\011e&M3\020ga\\7\024bfX{\025xaQ1Mm}S:MidP5\013&{\\7\016&gJ\"Mdn\022%\031ek");
	@I18NMessage(value = "Replicating {0} using full block scan (Forced by policy)")
	public static final String fullScanForcedStatus = decode("\033\005x{^1\005x&r7\011e&M3\020ga\\7\024bfX{\025xaQ1Mm}S:MidP5\013&{\\7\016&nP$\003nl");
	@I18NMessage(value = "Replicating {0} using CDP")
	public static final String cdpReplicationStatus = decode("\033\005x{^1\005x&r7\011e&M3\020ga\\7\024bfX{\025xaQ1MhlO");
	@I18NMessage(value = "Performing initial replica of {0}")
	public static final String initialReplicaStatus = decode("\033\005x{^1\005x&r7\011e&O3\022mgM;\011eo\022?\016b|V7\014&zZ&\014bk^");
	@I18NMessage(value = "Adding device to recovery point")
	public static final String addingDeviceStatus = decode("\033\005x{^1\005x&r7\011e&^2\004bfX{\004n~V5\005&|P{\022nkP \005yq\022&\017bfK");
	@I18NMessage(value = "Merging recovery points")
	public static final String mergingRecoveryPointsStatus = decode("\033\005x{^1\005x&r7\011e&R3\022laQ1Mym\\9\026nzF{\020daQ\"\023");
	@I18NMessage(value = "Merging recovery point #{0}")
	public static final String mergingRecoveryPointStatus = decode("\033\005x{^1\005x&r7\011e&R3\022laQ1Mym\\9\026nzF{\020daQ\"Me}R4\005y");
	@I18NMessage(value = "Removing data for device #{0} (#{1}) from recovery point #{2}")
	public static final String removingDeviceDataStatus = decode("\033\005x{^1\005x&r7\011e&M3\015d~V8\007&lZ \011hm\0222\001\177i\0220\022de\022$\005hgI3\022r%O9\011e|");
	@I18NMessage(value = "Recovery point #{0} merged")
	public static final String recoveryPointMergedStatus = decode("\033\005x{^1\005x&r7\011e&M3\003d~Z$\031&xP?\016\177%R3\022lm[");
	@I18NMessage(value = "Could not complete replication on any devices deleting recovery point #{0}")
	public static final String recoveryPointDeletedAfterFailure = decode("\023\022ygM%NFiV8Neg\0222\005}a\\3\023&zZ&\014bk^\"\005o%[3\014n|V8\007&zZ5\017}mM/M{gV8\024");
	@I18NMessage(value = "Keeping {0} recovery points")
	public static final String keepingRecoveryPointsInfo = decode("\033\005x{^1\005x&r7\011e&T3\005{aQ1Mym\\9\026nzF{\020daQ\"\023");
	@I18NMessage(value = "CDP synchronization completed")
	public static final String cdpSyncCompletedInfo = decode("\033\005x{^1\005x&r7\011e&\\2\020&{F8\003czP8\011qiK?\017e%\\9\015{dZ\"\005o");
	@I18NMessage(value = "Total blocks transferred {0}")
	public static final String totalBlocksInfo = decode("\033\005x{^1\005x&r7\011e&K9\024jd\0224\014dkT%M\177z^8\023mmM$\005o");
	@I18NMessage(value = "Total execution time {0}")
	public static final String executionTimeInfo = decode("\033\005x{^1\005x&r7\011e&K9\024jd\0223\030nkJ\"\011df\022\"\011fm");
	@I18NMessage(value = "Blocks per second {0}")
	public static final String blocksPerSecondInfo = decode("\033\005x{^1\005x&r7\011e&]:\017hcL{\020nz\022%\005hgQ2");
	@I18NMessage(value = "Disk soft quota has been reached")
	public static final String diskSoftQuotaWarning = decode("\033\005x{^1\005x&r7\011e&L9\006\177%N#\017\177i\022>\001x%]3\005e%M3\001h`Z2");
	@I18NMessage(value = "Disk hard quota has been reached")
	public static final String diskHardQuotaError = decode("\033\005x{^1\005x&r7\011e&W7\022o%N#\017\177i\022>\001x%]3\005e%M3\001h`Z2");
	@I18NMessage(value = "Terminating replication due to disk hard quota limit")
	public static final String terminatingHardQuotaError = decode("\023\022ygM%NFiV8N\177mM;\011eiK?\016l%M3\020ga\\7\024bgQ{\004~m\022\"\017&`^$\004&yJ9\024j");
	@I18NMessage(value = "Replication will exceed soft quota to keep {0}% free disk space on {1}")
	public static final String replicationExceedsSoftQuota = decode("\033\005x{^1\005x&r7\011e&]7\003`}O{\027bdS{\005skZ3\004&{P0\024&yJ9\024j");
	@I18NMessage(value = "{0} remaining of {1} total capacity ({2}%)")
	public static final String quotaRemainingInfo = decode("\033\005x{^1\005x&r7\011e&R4MymR7\011eaQ1Mdn\022\"\017\177iS{\003jx^5\011\177q");
	@I18NMessage(value = "Replication would exceed hard quota to keep {0}% free disk space on {1}")
	public static final String replicationExceedsHardQuota = decode("\033\005x{^1\005x&r7\011e&]7\003`}O{\027d}S2Mnp\\3\005o%W7\022o%N#\017\177i");
	@I18NMessage(value = "Failed to read quotas from disk")
	public static final String quotaReadError = decode("\033\005x{^1\005x&r7\011e&Y7\011gm[{\024d%M3\001o%N#\017\177iL{\006ygR{\004b{T");
	@I18NMessage(value = "Failed attempting to clean up recovery point #{0}")
	public static final String cleanupFailedError = decode("\023\022ygM%NFiV8NmiV:\005o%K9MhdZ7\016&}O{\022nkP \005yq\022&\017bfK");
	@I18NMessage(value = "Recovery point rotation complete")
	public static final String rotationCompleteInfo = decode("\033\005x{^1\005x&r7\011e&M3\003d~Z$\031&xP?\016\177%M9\024j|V9\016&kP;\020gmK3");
	@I18NMessage(value = "Your license key is invalid. Please contact Acme Software.")
	public static final String invalidLicenseError = decode("\023\022ygM%NFiV8Nga\\3\016xm\022=\005r%V%MbfI7\014bl");
	@I18NMessage(value = "Volume soft quota has been reached")
	public static final String volumeSoftQuotaWarning = decode("\023\022ygM%NFiV8N}gS#\015n%L9\006\177%N#\017\177i\022>\001x%]3\005e%M3\001h`Z2");
	@I18NMessage(value = "Replication will exceed soft quota of {0} on volume \"{1}\"")
	public static final String volumeSoftQuotaExceeded = decode("\033\005x{^1\005x&r7\011e&]7\003`}O{\027bdS{\005skZ3\004&~P:\025fm\022%\017m|\022'\025d|^");
	@I18NMessage(value = "Volume hard quota has been reached")
	public static final String volumeHardQuotaError = decode("\033\005x{^1\005x&r7\011e&I9\014~eZ{\010jz[{\021~gK7MciL{\002nmQ{\022ni\\>\005o");
	@I18NMessage(value = "Replication would exceed hard quota of {0} on volume \"{1}\"")
	public static final String volumeHardQuotaExceeded = decode("\033\005x{^1\005x&r7\011e&]7\003`}O{\027d}S2Mnp\\3\005o%I9\014~eZ{\010jz[{\021~gK7");
	@I18NMessage(value = "A new device has been identified on the agent: {0} ({1}) type ({2})")
	public static final String newDeviceIdentifiedInfo = decode("\033\005x{^1\005x&r7\011e&Q3\027&lZ \011hm\022?\004nfK?\006bm[{\017e%^1\005e|");
	@I18NMessage(value = "Mapping database instances to devices")
	public static final String mappingDatabasesInfo = decode("\033\005x{^1\005x&r7\011e&R7\020{aQ1MoiK7\002j{Z{\011e{K7\016hmL{\024d%[3\026bkZ%");
	@I18NMessage(value = "Performing discovery on databases at {0}:{1} using username ''{2}''")
	public static final String databaseDiscoveryStatus = decode("\033\005x{^1\005x&r7\011e&O3\022mgM;\011eo\0222\011xkP \005yq\0229\016&l^\"\001iiL3\023&}L?\016l%J%\005yf^;\005");
	@I18NMessage(value = "Failed to perform discovery on databases at {0}:{1} using username ''{2}''")
	public static final String databaseDiscoveryFailedError = decode("\033\005x{^1\005x&r7\011e&Y7\011gm[{\024d%O3\022mgM;MoaL5\017}mM/Mdf\0222\001\177i]7\023n{\022#\023bfX{\025xmM8\001fm");
	@I18NMessage(value = "Performing detailed discovery on database ''{0}''")
	public static final String detailedDiscoveryStatus = decode("\033\005x{^1\005x&r7\011e&O3\022mgM;\011eo\0222\005\177iV:\005o%[?\023hgI3\022r%P8MoiK7\002j{Z");
	@I18NMessage(value = "Failed to perform detailed discovery on database ''{0}''")
	public static final String detailedDiscoveryFailedError = decode("\023\022ygM%NFiV8NmiV:\005o%[3\024jaS3\004&lV%\003d~Z$\031&gQ{\004j|^4\001xm");
	@I18NMessage(value = "Databases detected on device, performing discovery")
	public static final String databasesDetectedInfo = decode("\033\005x{^1\005x&r7\011e&[7\024jj^%\005x%[3\024nkK3\004&gQ{\004n~V5\005");
	@I18NMessage(value = "Performing partition table replication")
	public static final String partitionTableReplicationStatus = decode("\033\005x{^1\005x&r7\011e&O3\022mgM;\011eo\022&\001y|V\"\011df\022\"\001idZ{\022nxS?\003j|V9\016");
	@I18NMessage(value = "Performing replication of partition tables on disk ''{0}''")
	public static final String partitionTableReplicatingDiskStatus = decode("\033\005x{^1\005x&r7\011e&M3\020ga\\7\024bfX{\020jzK?\024bgQ{\024jjS3\023&gQ{\004b{T");
	@I18NMessage(value = "Could not locate device for database instance at {0}:{1} using username ''{2}'' (data directory path: {3})")
	public static final String deviceNotFoundForDatabaseError = decode("\023\022ygM%NFiV8NhgJ:\004&fP\"Mgg\\7\024n%[3\026bkZ{\006dz\0222\001\177i]7\023n%V8\023\177iQ5\005");
	@I18NMessage(value = "CDP Policies are disabled: this server has not been activated (activations: {0})")
	public static final String notActivatedError = decode("\023\022ygM%NFiV8NhlO{\004b{^4\014nl\022%\005y~Z$MegK{\001h|V \001\177m[");
	@I18NMessage(value = "CDP Policies are disabled: the license expired on {0}")
	public static final String licenseExpiredError = decode("\023\022ygM%NFiV8NhlO{\004b{^4\014nl\022:\011hmQ%\005&mG&\011ym[");
	public static final String unlabeledMessage = decode("");
	protected TaskAlert currentAlert = null;
	/**
	 * Policy settings read from the task instance in setUp; null until setUp runs, and runBackup,
	 * buildBackupSpecs and findExpiredRecoveryPointIds all dereference it.
	 */
	private DataProtectionPolicySpec dataProtectionSpec;
	/**
	 * Per-run statistics created fresh in setUp and stored in the execution context, so each
	 * saveTaskExecutionContext call persists the current device states and recovery point details.
	 */
	private DataProtectionPolicyStats policyStats;
	/**
	 * Set by backupDevice when the agent worker fails with a HardQuotaException cause;
	 * runBackupSpecs reads it after each device to stop the loop. It starts false and nothing in
	 * this class resets it.
	 */
	private boolean hardQuotaReached = false;
	/**
	 * Context keys by index: 0 holds the policy spec, 1 the stats, 2 and 3 the compression type
	 * and level, 4 the encryption type, 7 the list of recovery point IDs being merged; 5 and 6 are
	 * used as message keys for the activation and expiry alerts in isReplicationAllowed.
	 */
	private static final String[] contextKeys = { decode("2\001\177io$\017\177m\\\"\011dfo9\014bkF\005\020nk"), decode("2\001\177io$\017\177m\\\"\011dfo9\014bkF\005\024j|L"), decode("5\017fxM3\023xaP84rxZ"), decode("5\017fxM3\023xaP8,n~Z:"), decode("3\016hzF&\024bgQ\002\031{m"),
			decode("\023\022ygM%NFiV8NhlO{\004b{^4\014nl\022%\005y~Z$MegK{\001h|V \001\177m["), decode("\023\022ygM%NFiV8NhlO{\004b{^4\014nl\022:\011hmQ%\005&mG&\011ym["), decode("$\005hgI3\022rXP?\016\177A{%") };

	/** Reverses the XOR masking applied to the stored message keys. */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Picks one of five masks from the character position modulo 5, e.g. index 7 uses the
			// case 2 mask; XOR is its own inverse, so running decode on its own output gives back
			// the input.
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
		// Interning makes every decoded key share one String instance with any equal string
		// already in the pool.
		return new String(chars).intern();
	}

	/**
	 * Only the context is stored here; the policy spec and stats are not loaded until setUp.
	 */
	public DataProtectionPolicyTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public boolean scheduleable() {
		return true;
	}

	@Override
	public void run() throws InterruptedException {
		// setUp must come first: it loads the spec and stats that runBackup relies on, and it
		// throws a RuntimeException when the quota check fails, so neither later step runs.
		setUp();

		if (!isReplicationAllowed()) {
			return;
		}
		runBackup();
	}

	protected boolean isReplicationAllowed() {
		// The checks run as a chain: license expiry, then activation count, then the license
		// active flag; preFailure carries the next check's outcome and the first failing check
		// raises one cdpDisabledError alert and blocks the run. A license past expiry with a known
		// expiry date fails at once with that date as argument, while one whose expiry date is
		// null falls through to the activation check.
		boolean allowed = true;
		boolean preFailure = LicenseManager.getExistingInstance().isPastExpiry();
		if (allowed) {
			if (preFailure && LicenseManager.getExistingInstance().getExpiryDate() != null) {
				alertError(cdpDisabledError, contextKeys[6],
						LicenseManager.getExistingInstance().getExpiryDate());
				allowed = false;
			} else {
				// Fewer than one activation, that is zero or a negative count, counts as not
				// activated.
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
		// The spec is read from the stored task instance data and then mirrored into this run's
		// context so it is saved with it.
		dataProtectionSpec = (DataProtectionPolicySpec) TaskFacade.getTaskInstanceDataValue(diskSafeTaskInstance,
				contextKeys[0]);
		setContextData(contextKeys[0], dataProtectionSpec);
		policyStats = new DataProtectionPolicyStats(ctx);
		setContextData(contextKeys[1], policyStats);
		// Saving before the quota check means the spec and empty stats are persisted even when the
		// check aborts the run.
		saveTaskExecutionContext();

		// A quota failure raises its alert and rethrows unchecked, so run() never reaches the
		// license check or runBackup.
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
		// On a WorkerException the alert is raised and agentList remains null when it is handed to
		// convertDeviceList.
		try {
			worker.run();
			agentList = worker.getDevices();
		} catch (WorkerException e) {
			alertErrorWithException(e, deviceListError, agentDeviceListError);
		}
		return DiskSafeFacade.convertDeviceList(agentList);
	}

	protected boolean containsFileSystemDevice(List<Device> devices) {
		// Stops at the first device whose content type is a file system; an empty list gives
		// false.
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
		// Matches by unique ID only, returning the first hit or null; match must be non-null and
		// each listed device needs a non-null unique ID for equals to be called.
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
		// Looks the device up by unique ID among the disk safe's non-removed devices; a null
		// argument or no match yields null.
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
		// Devices unknown to the disk safe count as enabled, so only a known, non-removed device
		// whose enabled flag is off returns true.
		boolean disabled = false;
		Device nonRemoved = findNonremovedDevice(match);
		if (nonRemoved != null) {
			disabled = !nonRemoved.isEnabled();
		}
		return disabled;
	}

	protected List<Device> selectPartitionTableDevices(List<Device> devices) {
		// Returns an empty list unless the disk safe is set to back up partition tables; otherwise
		// keeps only devices whose content type is MBR.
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

		// Selected mode bails out early when nothing is selected or every selection is disabled;
		// the alert text tells which, e.g. an empty selection list gives
		// noSelectedDevicesConfigured.
		if ((!dsmd.getBackupAllFoundDevices() && dsmd.getNonremovedDevices().isEmpty())
				|| (!dsmd.getBackupAllFoundDevices() && dsmd.allSelectedDevicesDisabled())) {
			assureAlertError(noDevicesSelectedError,
					dsmd.getBackupAllFoundDevices() == false && dsmd.getNonremovedDevices().isEmpty()
							? noSelectedDevicesConfigured : allSelectedDevicesDisabled);
			return ret;
		}

		// Snapshot of every known device, used to tell new agent devices from recorded ones;
		// contains and indexOf rely on Device equality.
		List<Device> oldDevices = dsmd.getAllDevices();
		if (dsmd.getBackupAllFoundDevices()) {
			for (Device d : devices) {
				if (d.isPartitionTableContentType()) {
					continue;
				}
				if (d.isFileSystemContentType()) {
					if (!oldDevices.contains(d)) {
						// A file-system device not seen before is enabled automatically in this
						// mode and merged into the disk safe, so it is selected on later runs too.
						d.setEnabled(true);
						info(newDeviceIdentifiedInfo, d.getLastFileSystemProperties().getPrimaryMountPoint(),
								d.getUniqueID(), d.getContentType());
					} else {
						// Updated state of devices
						d.setState(oldDevices.get(oldDevices.indexOf(d)).getState());
					}
					// Only file-system devices are recorded in the disk safe; other content types
					// never reach mergeDevice.
					dsmd.mergeDevice(d);
				}
				// A device disabled in the disk safe is counted and reported but skipped, even
				// though the agent still offers it.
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
				// Unmounted file-system devices are only replicated when the disk safe allows
				// unmounted devices; otherwise they are recorded as NOT_MOUNTED.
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
						// In selected mode new devices are recorded disabled, so they appear in
						// the disk safe but are not replicated until enabled there.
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
			// The disk safe's list is read after the merges above, so it also holds the newly seen
			// devices, which were recorded disabled.
			List<Device> selectedDevices = dsmd.getNonremovedDevices();
			for (Device d : selectedDevices) {
				if (d.isPartitionTableContentType()) {
					continue;
				}

				Device match = findMatchingDevice(devices, d);
				// A selected device the agent did not report: enabled ones raise an alert and are
				// marked EXPECTED_AND_NOT_FOUND, disabled ones are only marked
				// DISABLED_IN_DISK_SAFE.
				if (match == null) {
					DataProtectionPolicyDeviceStats stats = policyStats.addDevice(d);
					if (d.isEnabled()) {
						String propPath = d.getPrimaryMountPoint();
						// Without a primary mount point, the localized not-mounted text is put in
						// place of the path for the alert and is also logged with the device ID.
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
				// From here the stats entry and the returned device are the agent's instance,
				// which supplies the reported mount state, while the disk safe record d supplies
				// the enabled flag and the expected content type.
				DataProtectionPolicyDeviceStats stats = policyStats.addDevice(match);
				if (!d.isEnabled()) {
					warn(disabledDeviceFoundWarning, d.getLastFileSystemProperties().getPrimaryMountPoint(),
							d.getUniqueID());
					stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
					continue;
				}
				// A selected device whose recorded type is not a file system is an error; the
				// alert uses the mount point when the agent reports it mounted, else the device
				// path.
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
				// Three wordings for an unmounted device: no recorded file-system properties,
				// recorded as mounted (the alert adds the last mount point seen), or recorded as
				// unmounted.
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
				// The agent's content type must equal the recorded one; a device the agent now
				// reports with a different type is marked ERROR instead of being replicated.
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
		// An empty result in either mode raises one more alert; the caller still goes on with the
		// empty list.
		if (ret.isEmpty()) {
			assureAlertError(noEligibleDeviceError,
					dsmd.getBackupAllFoundDevices() ? noEligibleDevicesFound : selectedDevicesNotEligible);
		}
		return ret;
	}

	protected void runBackup() throws InterruptedException {
		// Order matters: the disk safe is opened and the agent connected before devices are
		// listed, and the recovery point is created only after device selection and database
		// mapping, so failures before that point create no recovery point here.
		boolean devicesExpected = false;

		// When the disk safe cannot be opened the method returns before the try, so returnDiskSafe
		// and closeConnection are not called.
		boolean diskSafeOpened = openDiskSafe();
		if (!diskSafeOpened) {
			return;
		}
		try {
			// A false result ends the run; the outer finally still returns the disk safe and
			// closes the connection.
			devicesExpected = connectAndAuthenticate();
			if (devicesExpected) {
				// Encryption and compression settings are copied into the context so they are
				// saved alongside the run.
				setContextData(contextKeys[4], dsmd.getEncryptionType());
				setContextData(contextKeys[2], dsmd.getCompType());
				setContextData(contextKeys[3], dsmd.getCompLevel());
				saveTaskExecutionContext();
			} else {
				return;
			}
			List<Device> devices = this.fetchAgentDevices();
			List<Device> deviceList = this.selectDevicesForBackup(devices);
			// Partition-table devices come from the full agent list, independent of the
			// file-system selection above.
			List<Device> partitionTableDeviceList = this.selectPartitionTableDevices(devices);
			// The event is fired after selection because selectDevicesForBackup merges new devices
			// into the disk safe.
			EventFacade.fireDiskSafeUpdated(diskSafePointer);
			saveTaskExecutionContext();

			// Lookup on existence of databases
			Map<Device, List<InstanceDiscovery>> instanceMap = new HashMap<Device, List<InstanceDiscovery>>();
			// Database mapping runs only when the agent's database add-on is enabled and the
			// policy lists instances; otherwise instanceMap stays empty and no spec carries
			// instances.
			if (agent.isMySQLAddOnEnabled() && !dataProtectionSpec.getDatabaseInstances().isEmpty()) {
				info(mappingDatabasesInfo);
				// Setup map of <mountPoint, Device>
				Map<String, Device> mountPointMap = new HashMap<String, Device>();
				// Mount points map to selected devices only, so a database on an unselected device
				// cannot be matched; if two devices share a mount point the later one wins.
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
					// Each instance gets its own connection, closed in the finally below whether
					// or not discovery worked.
					DatabaseConnection conn = DatabaseConnectionFactory
							.getDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec));
					DatabaseInstanceDiscoveryWorker worker = new DatabaseInstanceDiscoveryWorker(ctx, conn);
					try {
						worker.run();
						InstanceDiscovery discovery = worker.getInstanceDiscovery();
						String dataDir = discovery.getDataDir();
						String matchingPath = "";
						// Longest-prefix match: for a data directory /srv/db/data and mount points
						// / and /srv, both are prefixes and /srv wins because it is longer. Linux
						// compares case-sensitively; any other OS, including an undetected one,
						// compares ignoring case.
						for (String mountPoint : mountPointMap.keySet()) {
							if (osFlags == CommonProto.SystemVersionInfo.OsFlags.Linux) {
								if (dataDir.startsWith(mountPoint) && mountPoint.length() > matchingPath.length()) {
									matchingPath = mountPoint;
								}
							} else {
								if (osFlags == CommonProto.SystemVersionInfo.OsFlags.Unknown) {
									// With an undetected OS this info message is logged once for
									// every mount point checked.
									info(osDetectionError);
								}
								if (dataDir.toLowerCase().startsWith(mountPoint.toLowerCase())
										&& mountPoint.length() > matchingPath.length()) {
									matchingPath = mountPoint;
								}
							}
						}
						// No mount point was a prefix of the data directory, so the instance is
						// skipped with a warning and attached to no device.
						if (matchingPath.equals("")) {
							assureAlertWarn(instanceDiscoveryFailedSummary, deviceNotFoundForDatabaseError,
									spec.getHostname(), spec.getPortNumber(), spec.getUsername(), dataDir);
							continue;
						}
						Device matchingDevice = mountPointMap.get(matchingPath);
						if (!instanceMap.containsKey(matchingDevice)) {
							instanceMap.put(matchingDevice, new ArrayList<InstanceDiscovery>());
						}
						// Connection details and alternate paths from the policy spec are copied
						// onto the discovery result, which is what later reaches the backup spec
						// for this device.
						discovery.setPortNumber(spec.getPortNumber());
						discovery.setUsername(spec.getUsername());
						discovery.setPassword(spec.getPassword());
						discovery.setAlternateDataDir(spec.getDataDir());
						discovery.setAlternateInstallDir(spec.getInstallDir());
						instanceMap.get(matchingDevice).add(discovery);
					} catch (WorkerException e) {
						assureAlertWarnWithException(e, instanceDiscoveryFailedSummary, databaseDiscoveryFailedError,
								spec.getHostname(), spec.getPortNumber(), spec.getUsername());
					} finally {
						// Only a connected connection is closed; a close failure is printed and
						// otherwise ignored.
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

			// The new recovery point is tagged with the agent's OS type; every path after this
			// line goes through the finally that cleans it up and closes it.
			RecoveryPoint rp = dsmd.newRecoveryPoint(DiskSafeFacade.convertOSType(osFlags));
			EventFacade.fireRecoveryPointCreated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			try {
				policyStats.setRecoveryPointID(rp.getId());
				policyStats.setCreatedOnTimestamp(rp.getCreatedOnTimestamp());
				saveTaskExecutionContext();
				// Partition tables are written before any file-system device.
				if (dsmd.getBackupPartitionTables()) {
					writePartitionTables(rp, partitionTableDeviceList);
				}
				List<AgentBackupSpec> specList = buildBackupSpecs(rp, deviceList,
						dataProtectionSpec.getExcludeKnownDiskSafes(), instanceMap);
				runBackupSpecs(rp, specList);
				// Reached only when runBackupSpecs returns normally; per-device failures are
				// caught inside backupDevice, so they still lead here.
				rp.backupFinished();
				rp.save();
			} finally {
				try {
					// cleanupRecoveryPoint runs on success and failure alike; a true result means
					// the point was removed, as when no device completed, and that is reported.
					// Errors here are logged, not rethrown, so rp.close() still runs.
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
			// Rotation is skipped whenever anything above throws, and runs only after the new
			// point is closed.
			mergeOldRecoveryPoints();
		} catch (MetaDataException e) {
			// A MetaDataException from creating or using the recovery point ends the pass with a
			// single replication-failed alert.
			alertErrorWithException(e, replicationFailedError, createRecoveryPointError);
		} finally {
			returnDiskSafe();
			closeConnection();
		}
	}

	private void checkQuotas() throws IOException, HardQuotaException {
		// Two checks: free space as a percentage on each physical disk holding the working
		// directory or the disk safe, then, if the disk safe has a volume, the volume's used bytes
		// against its quotas. A hard limit raises HardQuotaException; a soft limit only warns.
		ServerProperties sprops = ServerFacade.getServerProperties();
		Integer hardQuota = sprops.getHardQuota();
		Integer softQuota = sprops.getSoftQuota();
		Set<File> files = new HashSet<File>();
		// The working directory and the disk safe file go into a set, and the found list below
		// also skips a second path on the same device, so each disk is measured once.
		files.add(new File(new File("").getCanonicalPath()));
		files.add(diskSafePointer.getDiskSafeFile());
		List<Object> found = new ArrayList<Object>();
		for (File f : files) {
			String canonicalPath = null;
			NativeDiskCacheEntry cacheEntry = null;
			// Any path whose canonical form, cache entry or disk data cannot be read is skipped
			// with an inaccurate-check warning instead of failing the run.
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
			// Example: 20 GB free of 100 GB gives 20.0; with a hard quota of 10 and a soft quota
			// of 25 this disk is past the soft limit only. The quotas are percentages of free
			// space compared with Double.compare.
			Double freePercentage = (((double) freeBytes / capacityBytes) * 100);
			if (Double.compare(freePercentage, hardQuota) < 0) {
				assureAlertError(diskHardQuotaError, diskHardQuotaError);
				assureAlertError(diskHardQuotaError, replicationExceedsHardQuota, hardQuota, nd.getDevice());
				assureAlertError(diskHardQuotaError, quotaRemainingInfo,
						NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
						NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercentage.longValue());
				throw new HardQuotaException();
			} else if (Double.compare(freePercentage, softQuota) < 0) {
				// The soft warning group is added only if the context has no alert under that key
				// yet, so repeated checks during one run do not duplicate it.
				if (TaskFacade.containsAlertWithKey(ctx, diskSoftQuotaWarning) == null) {
					assureAlertWarn(diskSoftQuotaWarning, diskSoftQuotaWarning);
					assureAlertWarn(diskSoftQuotaWarning, replicationExceedsSoftQuota, softQuota, nd.getDevice());
					assureAlertWarn(diskSoftQuotaWarning, quotaRemainingInfo,
							NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes),
							NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), freePercentage.longValue());
				}
			}
		}

		// Without a volume the disk checks are all that apply.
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
		// ON_DISK_SIZE measures the volume's stored size and DELTA_SIZE its total delta size; any
		// other type leaves used at 0.0 and the formatted strings null.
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
		// Example: a hard quota of 100 GB with 80 GB used gives (100 - 80) / 100 * 100 = 20
		// percent remaining.
		Double vFreePercentage = (hardVolumeQuota - used) / hardVolumeQuota * 100.0;
		// Exceeding the hard limit always throws, even when the alert already exists; only the
		// alert is deduplicated. The comparison is strict, so used equal to the limit passes.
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

	/**
	 * Sorts ascending by ID, so the lowest IDs are expired first.
	 */
	static final Comparator<RecoveryPoint> recoveryPointOrder = new Comparator<RecoveryPoint>() {
		@Override
		public int compare(RecoveryPoint o1, RecoveryPoint o2) {
			return o1.getId().compareTo(o2.getId());
		}
	};

	private List<Long> findExpiredRecoveryPointIds() throws InterruptedException {
		// Only points not backing up, deleting or locked count as rotatable; of those, any point
		// that is the seed for some device is never returned for expiry.
		List<Long> ret = new ArrayList<Long>();
		Integer max = dataProtectionSpec.getRecoveryPointLimit();
		info(keepingRecoveryPointsInfo, max);
		List<RecoveryPoint> rps = dsmd.getNondeletedRecoveryPoints();
		List<RecoveryPoint> goodRps = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> expiredRps = new ArrayList<RecoveryPoint>();
		List<RecoveryPoint> rotatableRps = new ArrayList<RecoveryPoint>();
		// Latest recovery point holding a complete membership for each device
		Map<Object, RecoveryPoint> seeds = new HashMap<Object, RecoveryPoint>();
		// Later points in the list replace earlier ones for the same unique ID, so each device
		// keeps one seed: the last point in list order with a COMPLETE membership for it.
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
		// Seed points are protected even if old, yet they stay in rotatableRps and still count
		// toward the total.
		for (RecoveryPoint seedRp : seeds.values()) {
			expiredRps.remove(seedRp);
		}
		if (rotatableRps.size() > max) {
			// Example: 7 rotatable, limit 5, 4 non-seed candidates gives min(7 - 5, 4) = 2, so the
			// two lowest-ID candidates are returned. With only 1 candidate just 1 is returned and
			// the total stays above the limit.
			Integer min = Math.min(rotatableRps.size() - max, expiredRps.size());
			Collections.sort(expiredRps, recoveryPointOrder);
			for (int i = 0; i < min; i++) {
				ret.add(expiredRps.get(i).getId());
			}
		}
		return ret;
	}

	private void mergeOldRecoveryPoints() throws InterruptedException {
		// Interruption is checked before any work, so a cancelled task stops after the recovery
		// point is closed but before rotation.
		checkInterrupt();
		List<Long> oldIds = findExpiredRecoveryPointIds();
		if (!oldIds.isEmpty()) {
			setRunningStatus(mergingRecoveryPointsStatus);
			// A copy of the ID list is saved in the context before doMerge runs, so the persisted
			// context shows which points were set for merging.
			setContextData(contextKeys[7], new ArrayList<Long>(oldIds));
			saveTaskExecutionContext();
			doMerge(oldIds);
			info(rotationCompleteInfo);
		}
	}

	private List<AgentBackupSpec> buildBackupSpecs(RecoveryPoint rp, List<Device> deviceList, Boolean excludeKnownDS,
			Map<Device, List<InstanceDiscovery>> instanceMap) {
		// One spec per selected device, in deviceList order, which is the order runBackupSpecs
		// replicates them in.
		List<AgentBackupSpec> bslist = new ArrayList<AgentBackupSpec>();
		List<FileExclusion> autoExcludes = new ArrayList<FileExclusion>();
		// Other known disk safes of this agent are excluded only in the standard edition and when
		// the flag is on; the same exclusion objects are shared by every device's spec.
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
			// backupDevice later uses the seed flag to choose the SEED backup type, and the last
			// session key is read per device from the recovery point.
			bs.setSeed(rp.wouldNewDeviceBeSeed(d.getUniqueID()));
			bs.setLastSessionKey(rp.getLastSessionKey(d.getUniqueID()));
			bs.setEncryptNet(true);
			bs.setForceMD5(dataProtectionSpec.getForceMD5());
			bs.setSkipAllVSSWriters(dataProtectionSpec.getSkipAllVSSWriters());
			bs.setExcludeKnownDiskSafes(dataProtectionSpec.getExcludeKnownDiskSafes());
			// Exclusions are compiled fresh for each device, with the Windows flag telling the
			// compiler how to treat paths; automatic and advanced exclusions are appended after
			// the user's selections.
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
			// Null for devices without a mapped database instance; backupDevice checks for that.
			bs.setDatabaseInstances(instanceMap.get(d));
			bslist.add(bs);
		}
		return bslist;
	}

	private void writePartitionTables(RecoveryPoint rp, List<Device> deviceList) throws InterruptedException {
		setRunningStatusAndLogInfo(partitionTableReplicationStatus);
		// Each disk gets a partition-table member; the writer is closed and the member completed
		// in finally with partOk, so a worker error or an unsuccessful read closes the member as
		// failed instead of leaving it open.
		for (Device d : deviceList) {
			setRunningStatusAndLogInfo(partitionTableReplicatingDiskStatus, d.getLastDevicePath());
			boolean partOk = false;
			SectorWriter writer = rp.startAddPartitionTableMember(d.getUniqueID(), d.getDeviceType(),
					d.getContentType(), d.getLastDeviceSize(), d.getLastDevicePath(), d.getLastDiskInfo(),
					d.getLastFileSystemProperties(), RecoveryPointMembership.BackupType.PARTITION_TABLE);
			// The transaction starts before the try, so close(partOk) in finally always ends a
			// started transaction.
			writer.startTransaction();
			try {
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
				AgentBackupPartitionTableWorker worker = new AgentBackupPartitionTableWorker(ctx, channel,
						d.getUniqueID());
				worker.run();
				// Sectors are written only when the agent reports success; each map key is a
				// sector offset.
				partOk = worker.getSuccessful();
				if (partOk) {
					Map<Long, byte[]> sectorData = worker.getSectorDataMap();
					for (long offset : sectorData.keySet()) {
						writer.addSector(offset, sectorData.get(offset));
					}
				}
			} catch (WorkerException e) {
				// A WorkerException on one disk is alerted and the loop moves on to the next disk.
				assureAlertErrorWithException(e, partitionTableReplicationFailedSummary,
						partitionTableReplicationError, d.getLastDevicePath());
			} finally {
				writer.close(partOk);
				rp.memberComplete(partOk, d.getUniqueID(), null);
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			}
		}
	}

	private void runBackupSpecs(RecoveryPoint rp, List<AgentBackupSpec> specList) throws InterruptedException {
		// Quotas are checked again before each device since the previous one may have used space;
		// a read error or hard quota stops the loop, leaving later devices unattempted.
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
			// Set inside backupDevice when the agent's worker hit a hard quota; stop without
			// trying further devices.
			if (hardQuotaReached) {
				break;
			}
		}
	}

	private void backupDevice(RecoveryPoint rp, AgentBackupSpec spec) throws InterruptedException {
		// workerOk stays false unless the block worker ends in SUCCESS and finishAddNewMember
		// succeeds; the outer finally reports it to the stats and saves the context on every exit,
		// early returns included.
		boolean workerOk = false;
		String deviceID = spec.getDeviceID();
		// Null when the device has no stats entry; every use below is guarded.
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
			// The request worker runs first; its results supply the new session key, the block
			// counts and whether MD5s are needed, all read below.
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
			// Database instances mapped in runBackup get detailed per-database discovery over the
			// connection each discovery holds; a failed database is alerted and left out while the
			// others are still recorded.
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
			// Block counts reported by the agent are written into the spec's file-system
			// properties before the member is created, so the member records them.
			spec.getLastFileSystemProperties().setNumberOfBlocks(brworker.getFileSystemNumBlocks());
			spec.getLastFileSystemProperties().setAllocatedBlocks(brworker.getFileSystemNumAllocatedBlocks());
			// Backup type choice: seed first, then change tracking when the agent needs no MD5s,
			// else a checksum scan either forced by policy or caused by CDP being out of sync.
			// Example: a non-seed device with getNeedMd5s true and forceMD5 false gets CHECKSUM
			// with the out-of-sync status.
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
				// A failure to start the member returns before the try below, so
				// finishAddNewMember is not called for it; the outer finally still marks the
				// device failed.
				blockWriter = rp.startAddMember(deviceID, spec.getDeviceType(), spec.getContentType(),
						spec.getLastDeviceSize(), spec.getLastDevicePath(), spec.getLastDiskInfo(),
						spec.getLastFileSystemProperties(), spec.getBackupType(), dbInstances);
			} catch (BlockStoreException e) {
				assureAlertErrorWithException(e, devicesFailedReplicationSummary, deviceReplicationError, propPath,
						deviceID);
				return;
			}
			checkInterrupt();
			EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(diskSafePointer, dsmd, rp));
			saveTaskExecutionContext();
			AgentBackupWorker biworker = null;
			try {
				// The reader for the device's last recovery point may be null, in which case the
				// worker gets a null reader; the reader is closed before the outer catches run.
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
			} catch (AgentWorkerException e) {
				// A hard quota hit inside the worker sets the flag that stops runBackupSpecs;
				// other worker errors only fail this device.
				if (e.getCause() instanceof HardQuotaException) {
					assureAlertError(diskHardQuotaError, terminatingHardQuotaError);
					hardQuotaReached = true;
				} else {
					assureAlertErrorWithException(e, devicesFailedReplicationSummary, deviceReplicationError, propPath,
							deviceID);
				}
				return;
			} catch (BlockStoreException e) {
				assureAlertErrorWithException(e, devicesFailedReplicationSummary, deviceReplicationError, propPath,
						deviceID);
				return;
			} finally {
				// Runs on success and on every failure after the member was started: the member is
				// finished with workerOk, and if finishing throws, the device is counted as
				// failed.
				if (biworker != null) {
					if (biworker.getWorkerState() == IAgentWorker.WorkerState.SUCCESS) {
						workerOk = true;
					}
				}
				try {
					rp.finishAddNewMember(workerOk, deviceID, blockWriter, sessionKey);
				} catch (BlockStoreException e) {
					assureAlertErrorWithException(e, devicesFailedReplicationSummary, deviceReplicationError,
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
