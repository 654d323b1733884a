/*
 * Static helpers that talk to a remote backup agent over a SocketWorkerChannel, and to the object
 * model through EntityManagerFacade. Each agent operation creates a channel, runs the
 * authentication worker first, then runs an operation-specific worker (device list, file list, or
 * partition table restore followed by update), and closes the channel in a finally block, logging
 * any close error. Authentication also fills in the agent's OS type and public key when they are
 * missing, and merges the entity. The remaining methods convert OS types and file exclusions
 * between protocol messages and server types, and query data protection policy task instances.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.worker.AgentAuthenticationWorker;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentGetFileListWorker;
import com.dalralin.backup.server.worker.AgentRestorePartitionTableWorker;
import com.dalralin.backup.server.worker.AgentUpdatePartitionTableWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.SocketWorkerChannel;
import com.dalralin.backup.server.worker.WorkerException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class AgentFacade
{
	
	
	/**
	 * Static, so a single instance is created by the first getEntityManagerFacade call and is then
	 * shared by every AgentFacade object.
	 */
	protected static EntityManagerFacade emf = null; 
	
	
	protected EntityManagerFacade getEntityManagerFacade()
	{
		if(emf == null)
		{
			emf = new EntityManagerFacade();
		}
		return emf;
	}
	
	private static final Logger logger = LoggerFactory.getLogger(AgentFacade.class);

	/**
	 * Each constant is a message key, and the annotation gives its default text; runAuthWorker
	 * fills {0} with the agent's hostname.
	 */
	@I18NMessage("Could not authenticate agent {0}")
	public static final String COULD_NOT_AUTHENTICATE_AGENT = "Errors.Main.could-not-authenticate-agent";
	@I18NMessage("Could not connect to Agent")
	public static final String COULD_NOT_CONNECT_TO_AGENT = "Errors.Main.could-not-connect-to-agent";
	@I18NMessage("Get devices worker failed")
	public static final String GET_DEVICES_WORKER_FAILED = "Errors.Main.get-device-worker-failed";
	@I18NMessage("Error closing socket channel")
	public static final String ERROR_CLOSING_SOCKET_CHANNEL = "Errors.Main.error-closing-socket-channel";
	@I18NMessage("Get file list worker failed")
	public static final String GET_FILE_LIST_WORKER_FAILED = "Errors.Main.get-file-list-worker-failed";
	@I18NMessage("Could not set socket timeout")
	public static final String COULD_NOT_SET_SOCKET_TIMEOUT = "Errors.Main.could-not-set-socket-timeout";
	@I18NMessage("Could not save agent to OM")
	public static final String COULD_NOT_SAVE_AGENT_TO_OM = "Errors.Main.could-not-save-agent-to-om";
	@I18NMessage("Unable to open disk safe")
	public static final String UNABLE_TO_OPEN_DISK_SAFE = "Errors.Main.unable-to-open-disk-safe";
	@I18NMessage("Unable to open recovery point for reading")
	public static final String UNABLE_TO_OPEN_RECOVERY_POINT_FOR_READING = "Errors.Main.unable-to-open-recovery-point-for-reading";
	@I18NMessage("Source device ID not found in selected recovery point")
	public static final String SOURCE_DEVICE_ID_NOT_FOUND_IN_SELECTED_RECOVERY_POINT = "Errors.Main.source-device-id-not-found-in-selected-recovery-point";
	@I18NMessage("Target device ID not found on specified agent")
	public static final String TARGET_DEVICE_ID_NOT_FOUND_ON_SPECIFIED_AGENT = "Errors.Main.target-device-id-not-found-on-specified-agent";
	@I18NMessage("Failed to restore partition tables on device")
	public static final String FAILED_TO_RESTORE_PARTITION_TABLES_ON_DEVICE = "Errors.Main.failed-to-restore-partition-tables-on-device";
	@I18NMessage("Failed to instruct the operating system to update partition tables on device")
	public static final String FAILED_TO_UPDATE_PARTITION_TABLES_ON_DEVICE = "Errors.Main.failed-to-update-partition-tables-on-device";
	@I18NMessage("Unable to find device in recovery point")
	public static final String UNABLE_TO_FIND_DEVICE_IN_RECOVERY_POINT = "Errors.Main.unable-to-find-device-in-recovery-point";
	@I18NMessage("Unable to find backup of device")
	public static final String UNABLE_TO_FIND_BACKUP_OF_DEVICE = "Errors.Main.unable-to-find-backup-of-device";
	
	
	public static Agent findByPublicKey()
	{
		return null;
	}
	
	/**
	 * Joins two EQUAL conditions with AND: the task class must be DataProtectionPolicyTask and the
	 * task's agent must be the given one.
	 */
	public static List<TaskInstance> getDataProtectionPolicies(Agent agent)
	{
		List<QueryParameter> parameters = new ArrayList<QueryParameter>();
		parameters.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
		parameters.add(new QueryParameter("agent", "agent", agent, QueryComparisonOperator.EQUAL));
		return EntityManagerFacade.findPOJOByQueryParameters(TaskInstance.class, QueryLogicalOperator.AND, parameters);
	}
	
	/**Retrieves root file system paths from an agent
	 * @param agent
	 * @return
	 * @throws AgentException
	 */
	public static List<String> getRootFileSystemPaths(Agent agent)
		throws AgentException
	{
		// A null device list means no filter, so mount points from every device the agent reports
		// are considered.
		return getRootFileSystemPaths(agent, null);
	}
	
	/**Retrieves root file system paths for a given set of devices
	 * @param agent
	 * @param devices
	 * @return
	 * @throws AgentException
	 */
	public static List<String> getRootFileSystemPaths(Agent agent, List<Device> devices)
		throws AgentException
	{
		List<String> retval = new ArrayList<String>();
		
		// Opens its own authenticated connection to fetch devices; any failure there surfaces as
		// AgentException.
		List<Device> listDevices = getDevicesFromAgent(agent);
		/**
		 * Collect mount points keyed by their path components...
		 */
		Map<String[], String> mountPointMap = new HashMap<String[], String>();
		// Stays null when no filter is given. A non-null but empty list filters out every device,
		// so the result is empty.
		List<String> deviceIDs = null;
		if(devices != null)
		{
			deviceIDs = new ArrayList<String>();
			for(Device d : devices)
			{
				deviceIDs.add(d.getUniqueID());
			}
		}
		for(Device d : listDevices)
		{
			if(deviceIDs != null)
			{
				if(!deviceIDs.contains(d.getUniqueID()))
				{
					/**
					 * This is not the device you are looking for...
					 */
					continue;
				}
			}
			// Devices without recorded file system properties contribute no mount points.
			if(!d.hasLastFileSystemProperties())
			{
				continue;
			}
			for(String path : d.getLastFileSystemProperties().getMountPoints())
			{
				// The regex matches one backslash, so a Windows path such as "C:\Data" becomes
				// "C:/Data" and splits on the same separator as Unix paths.
				path = path.replaceAll("\\\\", "/");
				if(path.equals(""))
				{
					continue;
				}
				// The length check keeps a bare root "/" intact, while "/mnt/data/" becomes
				// "/mnt/data". Keys are String arrays, which compare by identity, so equal paths
				// from two devices stay as separate entries and are not merged.
				if(path.endsWith("/") && path.length() > 1)
				{
					/**
					 * Remove trailing slash as this may confuse matters
					 */
					path = path.substring(0, (path.length() - 1));
				}
				/**
				 * Add mount point to map...
				 */
				mountPointMap.put(path.split("/"), path);
			}
		}
		
		/**
		 * Find shallowest path(s) and return.
		 */
		Set<Integer> depthSet = new HashSet<Integer>();
		for(String[] key : mountPointMap.keySet())
		{
			depthSet.add(key.length);
		}
		// Depth is the number of split components: "/" splits to zero elements, "/home" to two,
		// "C:" to one. With "/" and "/home" only "/" is returned; with "C:" and "D:" both are
		// returned. With no mount points at all, an empty list is returned.
		if(!depthSet.isEmpty())
		{
			List<Integer> depthList = new ArrayList<Integer>(depthSet);
			Collections.sort(depthList);
			Integer shallowestDepth = depthList.get(0);
			for(String[] k : mountPointMap.keySet())
			{
				// The int length is boxed and compared by value. Iterating keySet hands back the
				// same array instances, so get(k) finds each entry despite identity-based keys.
				if(shallowestDepth.equals(k.length))
				{
					retval.add(mountPointMap.get(k));
				}
			}
		}
		return(retval);
	}
	
	public static List<RestoreProto.FileInfo> getFileInfoList(Agent agent, String path)
		throws AgentException
	{
		return getFileInfoList(agent, path, null);
	}
	
	public static List<RestoreProto.FileInfo> getFileInfoList(Agent agent, String path, Integer soTimeout)
		throws AgentException
	{
		SocketWorkerChannel swc = null;
		List<RestoreProto.FileInfo> fileList = null;
		try
		{
			swc = new SocketWorkerChannel(agent);
			// The channel is opened here only when a timeout is given, so the socket exists for
			// setSoTimeout. Otherwise the unopened channel goes to the authentication worker, as
			// in getDevicesFromAgent.
			if(soTimeout != null)
			{
				try {
					swc.open();
				} catch (AgentWorkerException e) {
					throw new AgentException(e, COULD_NOT_CONNECT_TO_AGENT);
				}
				Socket socket = swc.getSocketChannel().socket();
				try {
					// The timeout is in milliseconds.
					socket.setSoTimeout(soTimeout);
				} catch (SocketException e) {
					throw new AgentException(e, COULD_NOT_SET_SOCKET_TIMEOUT);
				}
			}
			// Authentication must succeed before the file list request; recovery mode is off, and
			// the key and OS type are recorded if missing.
			runAuthWorker(agent, swc, false);
			/**
			 * Retrieve the file list from the agent
			 */
			AgentGetFileListWorker worker = new AgentGetFileListWorker(null, swc, path);
			// An InterruptedException is swallowed, so fileList stays null and null is returned.
			try {
				worker.run();
				fileList = worker.getFileList();
			} catch (AgentWorkerException e) {
				throw new AgentException(e, GET_FILE_LIST_WORKER_FAILED);
			} catch (InterruptedException e) {
			}

		}
		finally
		{
			// Runs on success and on every exception. A close failure is only logged, so the
			// caller still sees the original result or exception.
			if(swc != null)
			{
				try {
					swc.close();
				} catch (IOException e) {
					logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
				}
			}
		}
		return fileList;
	}
	
	public static List<Device> getDevicesFromAgent(Agent agent)
		throws AgentException
	{
		SocketWorkerChannel swc = null;
		DeviceProto.DeviceList deviceList = null;
		try
		{
			swc = new SocketWorkerChannel(agent);
			runAuthWorker(agent, swc, false);
			
			/**
			 * Open the agent and retrieve devices
			 */
			AgentGetDevicesWorker worker = new AgentGetDevicesWorker(null, swc);
			try {
				worker.run();
				deviceList = worker.getDevices();
			} catch (WorkerException e) {
				throw new AgentException(e, GET_DEVICES_WORKER_FAILED);
			} catch (InterruptedException e) {
			}
		}
		finally
		{
			if(swc != null)
			{
				try {
					swc.close();
				} catch (IOException e) {
					logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
				}
			}
		}
		// deviceList is still null here if the worker was interrupted, and it is passed on
		// unchanged.
		return DiskSafeFacade.convertDeviceList(deviceList);
	}
	
	public static List<Device> getDevicesFromTransientAgent(Agent agent)
			throws AgentException
	{
		SocketWorkerChannel swc = null;
		DeviceProto.DeviceList deviceList = null;
		try
		{
			swc = new SocketWorkerChannel(agent);
			// doNotProcessModulus is true, so nothing learned during authentication is written to
			// the agent or merged. This suits an Agent built from an address and port rather than
			// loaded from the store.
			runAuthWorker(agent, swc, false, true);
			
			/**
			 * Open the agent and retrieve devices
			 */
			AgentGetDevicesWorker worker = new AgentGetDevicesWorker(null, swc);
			try {
				worker.run();
				deviceList = worker.getDevices();
			} catch (WorkerException e) {
				throw new AgentException(e, GET_DEVICES_WORKER_FAILED);
			} catch (InterruptedException e) {
			}
		}
		finally
		{
			if(swc != null)
			{
				try {
					swc.close();
				} catch (IOException e) {
					logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
				}
			}
		}
		return DiskSafeFacade.convertDeviceList(deviceList);
	}
	
	
	public static void resetPublicKey(Agent agent)
			throws AgentException
	{
		
			// Loads the stored agent by id and clears both halves of its recorded public key
			// before merging.
			Agent merged = EntityManagerFacade.getReference(Agent.class, agent.getId());
			merged.setModulus(null);
			merged.setPublicExponent(null);
			try {
				EntityManagerFacade.merge(merged);
			} catch (PersistenceException e) {
				throw new AgentException(e, COULD_NOT_SAVE_AGENT_TO_OM);
			}
	}
	
	public static Agent.AgentOSType getOSTypeFromAgent(Agent agent)
		throws AgentException
	{
		AgentAuthenticationWorker worker = null;
		SocketWorkerChannel swc = null;
		try {
			swc = new SocketWorkerChannel(agent);
			// The channel is opened before the try/finally block, so if opening fails there is
			// nothing to close and the exception is thrown directly.
			swc.open();
		} catch (AgentWorkerException e) {
			throw new AgentException(e, COULD_NOT_CONNECT_TO_AGENT);
		}
		try {
			worker = runAuthWorker(agent, swc, false);
			return convertOSType(worker.getOsType());
		} finally {
			try {
				swc.close();
			} catch (IOException e) {
				logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
			}
		}
	}
	
	public static Agent.AgentOSType getOSTypeFromTransientAgent(String address, Integer port)
			throws AgentException
	{
		// The Agent is built from address and port only, so it carries no stored key or id.
		return getOSTypeFromTransientAgent(new Agent(address, port));
	}
	
	public static Agent.AgentOSType getOSTypeFromTransientAgent(Agent agent)
			throws AgentException
	{
		AgentAuthenticationWorker worker = null;
		SocketWorkerChannel swc = null;
		try {
			swc = new SocketWorkerChannel(agent);
			swc.open();
		} catch (AgentWorkerException e) {
			throw new AgentException(e, COULD_NOT_CONNECT_TO_AGENT);
		}
		try {
			worker = runAuthWorker(agent, swc, false, true);
			return convertOSType(worker.getOsType());
		} finally {
			try {
				swc.close();
			} catch (IOException e) {
				logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
			}
		}
	}
	
	public static Agent.AgentOSType convertOSType(CommonProto.SystemVersionInfo.OsFlags osType)
	{
		// The default branch routes any constant not listed to UNKNOWN, so the mapping is total
		// over the enum.
		switch(osType)
		{
		case Unknown:
			return Agent.AgentOSType.UNKNOWN;
		case Linux:
			return Agent.AgentOSType.LINUX;
		case Windows:
			return Agent.AgentOSType.WINDOWS;
		default:
			break;
		}
		return Agent.AgentOSType.UNKNOWN;
	}
	
	public static CommonProto.SystemVersionInfo.OsFlags convertOSType(Agent.AgentOSType osType)
	{
		switch(osType)
		{
		case UNKNOWN:
			return CommonProto.SystemVersionInfo.OsFlags.Unknown;
		case LINUX:
			return CommonProto.SystemVersionInfo.OsFlags.Linux;
		case WINDOWS:
			return CommonProto.SystemVersionInfo.OsFlags.Windows;
		default:
			break;
		}
		return CommonProto.SystemVersionInfo.OsFlags.Unknown;
	}
	
	/**Converts Agent File Exclusion into Server File Exclusion
	 * @param fileExclusion
	 * @return
	 */
	public static FileExclusion convertFileExclusion(BackupProto.FileExclusion fileExclusion)
	{
		// Copies the pattern and the recursive and advanced flags one to one; the other overload
		// does the reverse.
		return new FileExclusion(fileExclusion.getExclusionPattern(), fileExclusion.getIsRecursive(), fileExclusion.getIsAdvanced());
	}
	
	/**Converts Server File Exclusion into Agent File Exclusion
	 * @param fileExclusion
	 * @return
	 */
	public static BackupProto.FileExclusion convertFileExclusion(FileExclusion fileExclusion)
	{
		BackupProto.FileExclusion.Builder b = BackupProto.FileExclusion.newBuilder();
		b.setExclusionPattern(fileExclusion.getExclusionPattern());
		b.setIsRecursive(fileExclusion.getIsRecursive());
		b.setIsAdvanced(fileExclusion.getIsAdvanced());
		return b.build();
	}
	
	/**Restores the partition tables on the given device for the given recovery point
	 * @param agent
	 * @param diskSafePointer
	 * @param recoveryPointId
	 * @param sourceDeviceId
	 * @param targetDeviceId
	 * @throws AgentException 
	 */
	public static void restorePartitionTables(Agent agent, DiskSafePointer diskSafePointer, Long recoveryPointId, String sourceDeviceId, String targetDeviceId)
		throws AgentException
	{
		// Re-reads the agent by id, so authentication uses the persisted modulus and exponent
		// rather than the fields of the caller's object.
		agent = EntityManagerFacade.find(Agent.class, agent.getId());
		restorePartitionTables(agent, diskSafePointer, recoveryPointId, sourceDeviceId, targetDeviceId, false);
	}
	
	/**Simple wrapper to facilitate agent recovery
	 * @param hostname
	 * @param port
	 * @param diskSafePointer
	 * @param recoveryPointId
	 * @param sourceDeviceId
	 * @param targetDeviceId
	 * @throws AgentException
	 */
	public static void restorePartitionTables(String hostname, Integer port, DiskSafePointer diskSafePointer, Long recoveryPointId, String sourceDeviceId, String targetDeviceId)
		throws AgentException
	{
		Agent agent = new Agent(hostname, port);
		// true makes authentication force token mode and skip recording the key or OS type on this
		// unsaved Agent.
		restorePartitionTables(agent, diskSafePointer, recoveryPointId, sourceDeviceId, targetDeviceId, true);
	}
	
	
	protected static void restorePartitionTables(Agent agent, DiskSafePointer diskSafePointer, Long recoveryPointId, String sourceDeviceId, String targetDeviceId, boolean usingRecoveryAgent)
		throws AgentException
	{
		// Reloads the pointer by id so that getDiskSafeFile reads the stored value.
		diskSafePointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, diskSafePointer.getId());
		DiskSafeMetaData metaData = null;
		RecoveryPoint rp = null;
		SocketWorkerChannel swc = null;
		try
		{
			try {
				// The disk safe is borrowed from DiskSafeManager and must be handed back through
				// returnDiskSafe, which the finally block does whenever metaData was obtained.
				metaData = DiskSafeManager.getInstance().openDiskSafe(diskSafePointer.getDiskSafeFile());
			} catch (MetaDataException e) {
				throw new AgentException(e, UNABLE_TO_OPEN_DISK_SAFE);
			}
			Device sourceDevice = metaData.getDevice(sourceDeviceId);
			try {
				rp = metaData.openRecoveryPointForReading(recoveryPointId);
			} catch (MetaDataException e) {
				throw new AgentException(e, UNABLE_TO_OPEN_RECOVERY_POINT_FOR_READING);
			}
			// A null membership means the source device has no data in this recovery point, so the
			// restore stops before any agent connection is made.
			RecoveryPointMembership membership = rp.getRecoveryPointMembership(sourceDevice);
			if(membership == null)
			{
				throw new AgentException(UNABLE_TO_FIND_DEVICE_IN_RECOVERY_POINT);
			}

			Collection<com.dalralin.backup.server.disksafe.metadata.entity.DiskSector> diskSectors = metaData.getDiskSectors(membership);
			if(diskSectors == null || diskSectors.isEmpty())
			{
				throw new AgentException(UNABLE_TO_FIND_BACKUP_OF_DEVICE);
			}
			// The connection is opened only after every metadata check has passed, so bad input
			// never reaches the agent.
			try {
				swc = new SocketWorkerChannel(agent);
				swc.open();
			} catch (AgentWorkerException e) {
				throw new AgentException(e, COULD_NOT_CONNECT_TO_AGENT);
			}
			// recoveryMode is false, while doNotProcessModulus and forceTokenAuthentication both
			// follow usingRecoveryAgent.
			runAuthWorker(agent, swc, false, usingRecoveryAgent, usingRecoveryAgent);
			AgentRestorePartitionTableWorker worker = new AgentRestorePartitionTableWorker(swc, diskSectors, targetDeviceId);
			try {
				worker.run();
			} catch (WorkerException e) {
				throw new AgentException(e, FAILED_TO_RESTORE_PARTITION_TABLES_ON_DEVICE);
			} catch (InterruptedException e) {
				// An interrupt returns without error and skips the update step; the finally block
				// still releases all resources.
				return;
			}
			
			// Runs only after the restore worker has succeeded, on the same authenticated channel
			// and with the same sectors and target device.
			AgentUpdatePartitionTableWorker worker2 = new AgentUpdatePartitionTableWorker(swc, diskSectors,targetDeviceId);
			try{
				worker2.run();
			}catch(WorkerException e){
				throw new AgentException(e, FAILED_TO_UPDATE_PARTITION_TABLES_ON_DEVICE);
			}catch(InterruptedException e){
				return;
			}
			
			
			
			
		} 
		finally
		{
			// Cleanup order: close the agent channel, then the recovery point, then return the
			// disk safe. Each step runs only if its resource was acquired.
			if(swc != null)
			{
				try {
					swc.close();
				} catch (IOException e) {
					logger.error(e, ERROR_CLOSING_SOCKET_CHANNEL);
				}
			}
			if(rp != null)
			{
				rp.close();
			}
			if(metaData != null)
			{
				DiskSafeManager.getInstance().returnDiskSafe(diskSafePointer.getDiskSafeFile(), metaData);
			}
		}
	}

	
	/**
	 * The overloads fill in false for each omitted flag.
	 */
	protected static AgentAuthenticationWorker runAuthWorker(Agent agent, SocketWorkerChannel swc, boolean recoveryMode)
		throws AgentException
	{
		return runAuthWorker(agent, swc, recoveryMode, false);
	}
	
	protected static AgentAuthenticationWorker runAuthWorker(Agent agent, SocketWorkerChannel swc, boolean recoveryMode, boolean doNotProcessModulus)
			throws AgentException
	{
		return runAuthWorker(agent, swc, recoveryMode, doNotProcessModulus, false);
	}
	
	protected static AgentAuthenticationWorker runAuthWorker(Agent agent, SocketWorkerChannel swc, boolean recoveryMode, boolean doNotProcessModulus, boolean forceTokenAuthentication)
		throws AgentException
	{
		AgentAuthenticationWorker worker = null;
		try {
			// The stored modulus and exponent, possibly null, are handed to the worker along with
			// the mode flags.
			worker = new AgentAuthenticationWorker(swc, recoveryMode, forceTokenAuthentication, agent.getModulus(), agent.getPublicExponent());
			worker.run();
		} catch (WorkerException e) {
			throw new AgentException(e, COULD_NOT_AUTHENTICATE_AGENT, agent.getHostname());
		} catch (InterruptedException e) {
			// An interrupt yields null instead of a worker, and the persistence step below is
			// skipped.
			return null;
		}
		
		// Agent fields are updated only when the caller allows it and the worker did not report
		// recovery mode.
		if(!doNotProcessModulus && (!worker.getRecoveryMode()))
		{
			boolean doUpdate = false;
			Agent.AgentOSType osType = convertOSType(worker.getOsType());
			// The OS type is filled only when it is unset or UNKNOWN, and the key only when the
			// agent lacks one. A known value is never overwritten.
			if(agent.getAgentOSType() == null || agent.getAgentOSType() == Agent.AgentOSType.UNKNOWN)
			{
				agent.setAgentOSType(osType);
				doUpdate = true;
			}
			if(!agent.hasPublicKey())
			{
				agent.setModulus(worker.getRetrievedModulus());
				agent.setPublicExponent(worker.getRetrievedExponent());
				doUpdate = true;
			}
			// Merges only when something changed. A merge failure is logged, not thrown, so
			// authentication still counts as successful.
			if(doUpdate)
			{
				try {
					EntityManagerFacade.merge(agent);
				} catch (PersistenceException e) {
					logger.error(e, COULD_NOT_SAVE_AGENT_TO_OM);
				}
			}
		}
		return(worker);
	}
	
	
}
