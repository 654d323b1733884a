/*
 * Static helpers that link the persistence layer (EntityManagerFacade) with the task scheduler
 * singleton for backup tasks. Policy create and edit build a DiskSafeTaskInstance and a
 * TaskSchedule that points to it. They store a DataProtectionPolicySpec as task-instance data
 * under "dataProtectionPolicySpec", then record the policy on the disk safe's metadata when it is
 * open. One-off jobs (file, database and bare-metal restores, and vacuums) get a NOW schedule, are
 * persisted, and are queued at once. Reads of execution-context data prefer the live Task held by
 * the scheduler and fall back to stored rows, while save and putTaskExecutionContextData keep
 * those rows in step with the in-memory running data.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.facade.TaskAlertFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.MergedRecoveryPoint;
import com.dalralin.backup.server.om.pojo.MergedRecoveryPointID;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.RestoredDatabasePK;
import com.dalralin.backup.server.om.pojo.RestoredFile;
import com.dalralin.backup.server.om.pojo.RestoredStoredProcedure;
import com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK;
import com.dalralin.backup.server.om.pojo.RestoredTable;
import com.dalralin.backup.server.om.pojo.RestoredTablePK;
import com.dalralin.backup.server.om.pojo.RestoredView;
import com.dalralin.backup.server.om.pojo.RestoredViewPK;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskExecutionContextData;
import com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskInstanceData;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.BareMetalRestoreSpec;
import com.dalralin.backup.server.task.BareMetalRestoreTask;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.DatabaseRestoreSpec;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointStats;
import com.dalralin.backup.server.task.VacuumTask;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import mazz.i18n.annotation.I18NMessage;

/**
 * Facade for simplifying interaction with the task scheduler.
 */
public class TaskFacade {
	@I18NMessage("{0}")
	public static final String AGENT_TASK_MESSAGE_STRING = "Messages.Main.agent-task-message-string";
	@I18NMessage("Error setting crontab schedule")
	public static final String ERROR_SETTING_CRONTAB_SCHEDULE = "Errors.Main.error-setting-crontab-schedule";
	@I18NMessage("Could not create data protection policy")
	public static final String COULD_NOT_CREATE_DATA_PROTECTION_POLICY = "Errors.Main.could-not-create-data-protection-policy";
	@I18NMessage("Could not edit data protection policy")
	public static final String COULD_NOT_EDIT_DATA_PROTECTION_POLICY = "Errors.Main.could-not-edit-data-protection-policy";
	@I18NMessage("Could not disable task")
	public static final String COULD_NOT_DISABLE_TASK = "Errors.Main.could-not-disable-task";
	@I18NMessage("Could not enable task")
	public static final String COULD_NOT_ENABLE_TASK = "Errors.Main.could-not-enable-task";
	@I18NMessage("Could not schedule restore")
	public static final String COULD_NOT_SCHEDULE_RESTORE = "Errors.Main.could-not-schedule-restore";
	@I18NMessage("Could not schedule vacuum")
	public static final String COULD_NOT_SCHEDULE_VACUUM = "Errors.Main.could-not-schedule-vacuum";
	@I18NMessage("Could not schedule database restore")
	public static final String COULD_NOT_SCHEDULE_DATABASE_RESTORE = "Errors.Main.could-not-schedule-database-restore";
	
	@I18NMessage("Could not save details to metadata")
	public static final String COULD_NOT_SAVE_DETAILS_TO_METADATA = "Errors.Main.could-not-save-details-to-metadata";
	
	@I18NMessage("Failed to merge disk safe details")
	public static final String FAILED_TO_MERGE_DISK_SAFE_DETAILS = "Errors.Main.failed-to-merge-disk-safe-details";

	/*
	 * Data Protection Policy
	 */

	/**
	 * Creates a data protection policy based on given details.
	 * 
	 * @param newPolicyInfo - DPPInfo object with new policy properties and values
	 * @param creator - User that's creating this policy
	 * @param backupSelection - FileBrowserSelectionModel object with filesystem selections
	 * @param fileNotProcess - List of FileExclusion objects with file selections
	 * @return A DPPInfo object representing the created data protection policy
	 * @throws TaskException 
	 */
	public static DPPInfo createDataProtectionPolicy(DPPInfo newPolicyInfo, User creator, FileBrowserSelectionModel backupSelection, List<FileExclusion> fileNotProcess) throws TaskException {
		// Delegates with an empty database list, so the stored spec always has a non-null database
		// selection on this path.
		return TaskFacade.createDataProtectionPolicy(newPolicyInfo, creator, backupSelection, fileNotProcess, new ArrayList<DatabaseInstanceSpec>());
	}

	/**
	 * Creates a data protection policy based on given details.
	 * 
	 * @param newPolicyInfo - DPPInfo object with new policy properties and values
	 * @param creator - User that's creating this policy
	 * @param backupSelection - FileBrowserSelectionModel object with filesystem selections
	 * @param fileNotProcess - List of FileExclusion objects with file selections
	 * @param databases - List of DatabaseInstanceSpec objects with database selections
	 * @return A DPPInfo object representing the created data protection policy
	 * @throws TaskException 
	 */
	public static DPPInfo createDataProtectionPolicy(DPPInfo newPolicyInfo, User creator, FileBrowserSelectionModel backupSelection, List<FileExclusion> fileNotProcess, List<DatabaseInstanceSpec> databases) throws TaskException {
		// The schedule takes the caller's crontab entry now, but it is linked to the task instance
		// and persisted only after the instance has been built.
		TaskSchedule taskSchedule = new TaskSchedule();
		taskSchedule.setCrontabEntry(newPolicyInfo.getCrontabEntry());

		// The agent comes from getReference, since only its identity is needed. The pointer is
		// fully loaded with findPOJO because its isOpen state and metadata are used after the
		// policy rows are persisted.
		Agent agent = EntityManagerFacade.getReference(Agent.class, newPolicyInfo.getAgent().getId());
		DiskSafePointer pointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, newPolicyInfo.getPointer().getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setAgent(agent);
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setDescription(newPolicyInfo.getDescription());
		taskInstance.setTaskClass(DataProtectionPolicyTask.class);
		taskInstance.setName(newPolicyInfo.getName());
		taskInstance.setEnabled(newPolicyInfo.getEnabled());
		
		// The spec is the policy's settings object. It is not a column of the task instance; it is
		// saved separately as task-instance data once the instance and schedule have been merged.
		DataProtectionPolicySpec dataProtectionPolicy = new DataProtectionPolicySpec();
		dataProtectionPolicy.setRecoveryPointLimit(newPolicyInfo.getRecoveryPointLimit());
		dataProtectionPolicy.setForceMD5(newPolicyInfo.getForceMD5());
		dataProtectionPolicy.setSkipAllVSSWriters(newPolicyInfo.getSkipAllVSSWriters());
		dataProtectionPolicy.setExcludeKnownDiskSafes(newPolicyInfo.getExcludeKnownDiskSafes());
		// Rotation is fixed to COUNT_BASED whatever the caller supplied, so the recovery point
		// limit is read as a count.
		dataProtectionPolicy.setRecoveryPointRotationType(DataProtectionPolicySpec.RecoveryPointRotationType.COUNT_BASED);
		dataProtectionPolicy.setLastEdited(new Date());
		dataProtectionPolicy.setLastEditedBy(creator);
		dataProtectionPolicy.setDatabaseInstances(databases);
		
		// A null selection or exclusion list is replaced by an empty one, so the stored spec never
		// carries null for these two fields.
		if (backupSelection != null) {
			dataProtectionPolicy.setFileAndFolderExcludes(backupSelection);
		} else {
			dataProtectionPolicy.setFileAndFolderExcludes(new FileBrowserSelectionModel());
		}

		if (fileNotProcess != null) {
			dataProtectionPolicy.setAdvancedExcludes(fileNotProcess);
		} else {
			dataProtectionPolicy.setAdvancedExcludes(new ArrayList<FileExclusion>());
		}
		
		// Schedule name and description are derived from the policy name, e.g. policy "Nightly"
		// gives "Policy Schedule for Nightly". Priority is a fixed 10 for every policy schedule.
		taskSchedule.setDescription("Data Protection Policy Schedule for " + taskInstance.getName());
		taskSchedule.setName("Policy Schedule for " + taskInstance.getName());
		taskSchedule.setPriority(10);
		taskSchedule.setTaskInstance(taskInstance);
		taskSchedule.setFrequencyType(newPolicyInfo.getFrequencyType());
		taskSchedule.setEnabled(newPolicyInfo.getEnabled());
		// Only an enabled schedule whose frequency is not NOW reaches getNextExecutionTime. A
		// disabled schedule or a NOW schedule has its next execution time cleared to null.
		if (newPolicyInfo.getEnabled() && !(newPolicyInfo.getFrequencyType() == FrequencyType.NOW)) {
			taskSchedule.getNextExecutionTime();
		} else {
			taskSchedule.setNextExecutionTime(null);
		}

		// Persists in this order: the task instance, the schedule that refers to it, then the spec
		// row keyed by that instance. A PersistenceException from any of the three is rethrown
		// under the single create-policy message key.
		try {
			EntityManagerFacade.mergePOJO(taskInstance);
			EntityManagerFacade.mergePOJO(taskSchedule);
			TaskFacade.setTaskInstanceData(taskInstance, "dataProtectionPolicySpec", dataProtectionPolicy);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_CREATE_DATA_PROTECTION_POLICY);
		}
		
		// Set "associated policy ID/name" within metadata
		if (pointer.isOpen()) {
			// This step runs after the policy rows have been handed to mergePOJO, so a
			// TaskException thrown here can follow a policy that was already merged. The two
			// message keys separate a failed metadata write from a failed pointer merge.
			try {
				DiskSafeFacade.setLastAssociatedPolicyInfo(pointer, taskInstance.getId(), taskInstance.getName());
				EntityManagerFacade.mergePOJO(pointer);
			} catch (DiskSafeException dse) {
				throw new TaskException(dse, COULD_NOT_SAVE_DETAILS_TO_METADATA);
			} catch (PersistenceException pe) {
				throw new TaskException(pe, FAILED_TO_MERGE_DISK_SAFE_DETAILS);
			}
		}

		// The returned DPPInfo is built from the task instance that this method populated, not
		// from the caller's input object.
		return new DPPInfo(taskInstance);
	}

	/**
	 * Edits a data protection policy based on given details.
	 * 
	 * @param updatedPolicyInfo - DPPInfo object with updated policy properties and values
	 * @param lastEditedBy - User that edited this policy most recently
	 * @param backupSelection - FileBrowserSelectionModel object with filesystem selections
	 * @param fnps - List of FileExclusion objects with file selections
	 * @return A DPPInfo object representing the updated data protection policy
	 * @throws TaskException 
	 */
	public static DPPInfo editDataProtectionPolicy(DPPInfo updatedPolicyInfo, User lastEditedBy, FileBrowserSelectionModel backupSelection, List<FileExclusion> fnps) throws TaskException {
		// Delegates with an empty database list, so an edit made through this overload replaces
		// any earlier database selection with none.
		return TaskFacade.editDataProtectionPolicy(updatedPolicyInfo, lastEditedBy, backupSelection, fnps, new ArrayList<DatabaseInstanceSpec>());
	}

	/**
	 * Edits a data protection policy based on given details.
	 * 
	 * @param updatedPolicyInfo - DPPInfo object with updated policy properties and values
	 * @param lastEditedBy - User that edited this policy most recently
	 * @param backupSelection - FileBrowserSelectionModel object with filesystem selections
	 * @param fnps - List of FileExclusion objects with file selections
	 * @param databases - List of DatabaseInstanceSpec objects with database selections
	 * @return A DPPInfo object representing the updated data protection policy
	 * @throws TaskException 
	 */
	public static DPPInfo editDataProtectionPolicy(DPPInfo updatedPolicyInfo, User lastEditedBy, FileBrowserSelectionModel backupSelection, List<FileExclusion> fnps, List<DatabaseInstanceSpec> databases) throws TaskException {
		// Loads the existing instance by the id carried in the DPPInfo. The schedule is taken from
		// getPrimaryTaskSchedule, which is the first schedule the query returns for that instance.
		DiskSafeTaskInstance taskInstance = EntityManagerFacade.findPOJO(DiskSafeTaskInstance.class, updatedPolicyInfo.getTaskInstanceID());
		DiskSafePointer pointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, updatedPolicyInfo.getPointer().getId());
		TaskSchedule taskSchedule = TaskFacade.getPrimaryTaskSchedule(taskInstance);

		// Unlike create, the agent object from the DPPInfo is set directly rather than through
		// getReference.
		taskInstance.setAgent(updatedPolicyInfo.getAgent());
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setDescription(updatedPolicyInfo.getDescription());
		taskInstance.setTaskClass(DataProtectionPolicyTask.class);
		taskInstance.setName(updatedPolicyInfo.getName());
		taskInstance.setEnabled(updatedPolicyInfo.getEnabled());
		
		// A new spec is built rather than the stored one being loaded. Because setTaskInstanceData
		// overwrites the row under the same key, settings not set here are not carried over from
		// the previous spec.
		DataProtectionPolicySpec dataProtectionPolicy = new DataProtectionPolicySpec();
		dataProtectionPolicy.setRecoveryPointLimit(updatedPolicyInfo.getRecoveryPointLimit());
		dataProtectionPolicy.setForceMD5(updatedPolicyInfo.getForceMD5());
		dataProtectionPolicy.setSkipAllVSSWriters(updatedPolicyInfo.getSkipAllVSSWriters());
		dataProtectionPolicy.setExcludeKnownDiskSafes(updatedPolicyInfo.getExcludeKnownDiskSafes());
		dataProtectionPolicy.setRecoveryPointRotationType(DataProtectionPolicySpec.RecoveryPointRotationType.COUNT_BASED);
		dataProtectionPolicy.setLastEdited(new Date());
		dataProtectionPolicy.setLastEditedBy(lastEditedBy);
		// The selection and exclusion list are stored as passed, with no empty default substituted
		// as in create.
		dataProtectionPolicy.setFileAndFolderExcludes(backupSelection);
		dataProtectionPolicy.setAdvancedExcludes(fnps);
		dataProtectionPolicy.setDatabaseInstances(databases);
		taskSchedule.setDescription("Data Protection Policy Schedule for " + taskInstance.getName());
		taskSchedule.setName("Policy Schedule for " + taskInstance.getName());
		taskSchedule.setPriority(10);
		taskSchedule.setTaskInstance(taskInstance);
		taskSchedule.setFrequencyType(updatedPolicyInfo.getFrequencyType());
		taskSchedule.setEnabled(updatedPolicyInfo.getEnabled());
		// The crontab entry is replaced on the existing schedule, and the next execution time is
		// then recomputed or cleared by the same rule as create.
		taskSchedule.setCrontabEntry(updatedPolicyInfo.getCrontabEntry());
		if (updatedPolicyInfo.getEnabled() && !(updatedPolicyInfo.getFrequencyType() == FrequencyType.NOW)) {
			taskSchedule.getNextExecutionTime();
		} else {
			taskSchedule.setNextExecutionTime(null);
		}

		// Same merge order as create: the instance, then the schedule, then the spec overwriting
		// the "dataProtectionPolicySpec" row for this instance.
		try {
			EntityManagerFacade.mergePOJO(taskInstance);
			EntityManagerFacade.mergePOJO(taskSchedule);
			TaskFacade.setTaskInstanceData(taskInstance, "dataProtectionPolicySpec", dataProtectionPolicy);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_EDIT_DATA_PROTECTION_POLICY);
		}

		// Set "associated policy ID/name" within metadata
		if (pointer.isOpen()) {
			// Refreshes the disk safe metadata with the possibly renamed policy, and only when the
			// pointer is open.
			try {
				DiskSafeFacade.setLastAssociatedPolicyInfo(pointer, taskInstance.getId(), taskInstance.getName());
				EntityManagerFacade.mergePOJO(pointer);
			} catch (DiskSafeException dse) {
				throw new TaskException(dse, COULD_NOT_SAVE_DETAILS_TO_METADATA);
			} catch (PersistenceException pe) {
				throw new TaskException(pe, FAILED_TO_MERGE_DISK_SAFE_DETAILS);
			}
		}
		
		return new DPPInfo(taskInstance);
	}

	/*
	 * Task Execution Context Facade Methods
	 */

	/**
	 * Queries the database for all MergedRecoveryPoint primary keys of a given task execution context
	 * 
	 * @param parentTaskExecutionContextUUID - The ID of the TaskExecutionContext that this MergedRecoveryPoint belongs to.
	 * @return A List of primary keys for the MergedRecoveryPoints belonging to the given TaskExecutionContext
	 */
	public static List<MergedRecoveryPointID> getMergedRecoveryPointsPrimaryKeys(UUID parentTaskExecutionContextUUID) {
		// A null state list means no state filter, so every merged recovery point of the context
		// is returned.
		return getMergedRecoveryPointsPrimaryKeys(parentTaskExecutionContextUUID, null);
	}

	/**
	 * Queries the database for all MergedRecoveryPoint primary keys of a given task execution context that have one of the
	 * supplied states.
	 * 
	 * @param parentTaskExecutionContextUUID - The ID of the TaskExecutionContext that this MergedRecoveryPoint belongs to.
	 * @return A List of primary keys for the MergedRecoveryPoints belonging to the given TaskExecutionContext and with one of the
	 *         supplied states.
	 */
	public static List<MergedRecoveryPointID> getMergedRecoveryPointsPrimaryKeys(UUID parentTaskExecutionContextUUID, List<MergedRecoveryPointState> states) {
		// The context is loaded by UUID so the query compares against the stored entity. Results
		// are primary keys only, sorted ascending by createdOnTimestamp, with the state IN filter
		// added only when a list is given.
		TaskExecutionContext parentTaskExecutionContext = EntityManagerFacade.findPOJO(TaskExecutionContext.class, parentTaskExecutionContextUUID);
		List<QueryParameter> params = new ArrayList<QueryParameter>();
		params.add(new QueryParameter("id.taskExecutionContext", "id", parentTaskExecutionContext, QueryComparisonOperator.EQUAL));
		if (states != null) {
			params.add(new QueryParameter("state", "state", states, QueryComparisonOperator.IN));
		}
		return EntityManagerFacade.getPrimaryKeysForPOJO(MergedRecoveryPoint.class, QueryLogicalOperator.AND, params, QueryOrderByType.ASCENDING, "createdOnTimestamp");
	}

	/**
	 * A null key returns null without querying; otherwise the stored point is returned as it
	 * stands, with no live overlay.
	 */
	public static MergedRecoveryPoint getMergedRecoveryPoint(MergedRecoveryPointID pK) {
		if (pK == null) {
			return null;
		}

		return EntityManagerFacade.findPOJO(MergedRecoveryPoint.class, pK);
	}

	/**
	 * For a finished point, returns the stored copy. For an unfinished point, it can instead
	 * return a copy whose stats and state are overlaid from the running task's in-process data.
	 */
	public static MergedRecoveryPoint getUpdatedMergedRecoveryPoint(MergedRecoveryPointID pK) {
		if (pK == null) {
			return null;
		}

		MergedRecoveryPoint mergedRecoveryPoint = EntityManagerFacade.findPOJO(MergedRecoveryPoint.class, pK);

		if (mergedRecoveryPoint == null) {
			return null;
		}

		// mdp stays null unless the context's "mergedRecoveryPointInProcess" entry is a Long. A
		// missing entry or a value of another type falls through to the stored point.
		MergedRecoveryPoint mdp = null;
		if (!MergedRecoveryPointState.isFinished(mergedRecoveryPoint.getState())) {
			TaskExecutionContext tExCt = mergedRecoveryPoint.getId().getTaskExecutionContext();
			// The context is refreshed so that a running task's live context and running data are
			// read, rather than only the persisted rows.
			tExCt = TaskFacade.getUpdatedTaskExecutionContext(tExCt);
			Serializable s = TaskFacade.getUpdatedTaskExecutionContextData(tExCt, "mergedRecoveryPointInProcess");
			if (s instanceof Long) {
				Long ID = (Long) s;
				// Example: an in-process value of 5L loads the point keyed by (this context, 5).
				// Its stats and state are then replaced by the in-process values when those
				// entries hold the expected types.
				MergedRecoveryPointID mdpID = new MergedRecoveryPointID(tExCt, ID);
				mdp = EntityManagerFacade.findPOJO(MergedRecoveryPoint.class, mdpID);

				s = TaskFacade.getUpdatedTaskExecutionContextData(tExCt, "mergedRecoveryPointStatsInProcess");
				if (s instanceof MergeRecoveryPointStats) {
					MergeRecoveryPointStats mrpss = (MergeRecoveryPointStats) s;
					mdp.setStats(mrpss);
				}
				s = TaskFacade.getUpdatedTaskExecutionContextData(tExCt, "mergedRecoveryPointStateInProcess");
				if (s instanceof MergedRecoveryPointState) {
					MergedRecoveryPointState mrps = (MergedRecoveryPointState) s;
					mdp.setState(mrps);
				}
			}

			// Returns the overlaid copy only when it equals the stored point and the context is
			// still running. Any other outcome returns the stored point unchanged.
			if ((mdp == null) || (!mdp.equals(mergedRecoveryPoint))) {
				// no in-process copy of this merged recovery point, use the stored one
				mdp = mergedRecoveryPoint;
			} else if (MergedRecoveryPointState.isFinished(mergedRecoveryPoint.getState()) || !tExCt.isRunning()) {
				// the stored one is up to date because we are finished or not running
				// anymore
				mdp = mergedRecoveryPoint;
			}
		} else {
			mdp = mergedRecoveryPoint;
		}
		return mdp;
	}

	/**
	 * Worked cases: both flags false gives an empty list with no query. Both true adds no success
	 * filter. Successful only filters on successful=true, and failed only on successful=false,
	 * because the flag value itself is compared.
	 */
	public static List<Long> getRestoredFilesPrimaryKeys(TaskExecutionContext pTaskExecutionContext, boolean pSuccessfulFiles, boolean pFailedFiles) {
		if (!(pSuccessfulFiles || pFailedFiles)) {
			return new ArrayList<Long>();
		}
		// Re-reads the context by id so the query parameter is the stored entity rather than the
		// caller's instance.
		TaskExecutionContext taskExecutionContext = EntityManagerFacade.findPOJO(TaskExecutionContext.class, pTaskExecutionContext.getId());
		List<QueryParameter> qp = new ArrayList<QueryParameter>();
		qp.add(new QueryParameter("taskExecutionContext", "taskExecutionContext", taskExecutionContext, QueryComparisonOperator.EQUAL));
		if ((!pSuccessfulFiles) || (!pFailedFiles)) {
			qp.add(new QueryParameter("successful", "successful", pSuccessfulFiles, QueryComparisonOperator.EQUAL));
		}
		return EntityManagerFacade.getPrimaryKeysForPOJO(RestoredFile.class, QueryLogicalOperator.AND, qp);
	}

	public static RestoredFile getRestoredFile(Long pID) {
		return EntityManagerFacade.findPOJO(RestoredFile.class, pID);
	}

	/**
	 * Queues a task to be run given a string UUID.
	 * 
	 * @param taskID - String version of task UUID
	 */
	public static void launchTask(String taskID) {
		// String form is parsed first, then the schedule is looked up by that id and handed to the
		// scheduler. All three launchTask overloads end in the same queueTask call.
		UUID uuid = UUID.fromString(taskID);
		TaskFacade.launchTask(uuid);
	}

	/**
	 * Queues a task to be run given a UUID object.
	 * 
	 * @param taskID - UUID object that represents a task's ID
	 */
	public static void launchTask(UUID taskID) {
		TaskSchedule taskSchedule = EntityManagerFacade.findPOJO(TaskSchedule.class, taskID);
		TaskFacade.launchTask(taskSchedule);
	}

	/**
	 * Queues a task to be run given a task schedule.
	 * 
	 * @param taskSchedule - Schedule for the task to run
	 */
	public static void launchTask(TaskSchedule taskSchedule) {
		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(taskSchedule);
	}

	/**
	 * Disables a given task schedule.
	 * 
	 * @param taskSchedule - Task schedule to disable
	 * @return Merged TaskSchedule object of the disabled task schedule
	 * @throws TaskException 
	 */
	public static TaskSchedule disableTask(TaskSchedule taskSchedule) throws TaskException {
		// Works on a freshly loaded schedule, not the caller's object, and disables both the
		// schedule and its task instance. The next execution time is left as stored. The merged
		// copy is returned.
		TaskSchedule ts = EntityManagerFacade.findPOJO(TaskSchedule.class, taskSchedule.getId());
		ts.setEnabled(false);
		ts.getTaskInstance().setEnabled(false);
		try {
			ts = EntityManagerFacade.mergePOJO(ts);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_DISABLE_TASK);
		}
		return ts;
	}

	/**
	 * Enables a given task schedule.
	 * 
	 * @param taskSchedule - Task schedule to enable
	 * @return Merged TaskSchedule object of the enabled task schedule
	 * @throws TaskException 
	 */
	public static TaskSchedule enableTask(TaskSchedule taskSchedule) throws TaskException {
		// Re-enables both the schedule and its task instance. Only a non-NOW schedule reaches
		// getNextExecutionTime; a NOW schedule has its next execution time cleared to null.
		TaskSchedule ts = EntityManagerFacade.findPOJO(TaskSchedule.class, taskSchedule.getId());
		ts.setEnabled(true);
		ts.getTaskInstance().setEnabled(true);
		if (!(ts.getFrequencyType() == FrequencyType.NOW)) {
			ts.getNextExecutionTime();
		} else {
			ts.setNextExecutionTime(null);
		}
		try {
			ts = EntityManagerFacade.mergePOJO(ts);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_ENABLE_TASK);
		}
		return ts;
	}

	/**
	 * Schedules a file restore to be run immediately.
	 * 
	 * @param agent - Agent that is associated with this restore
	 * @param pointer - DiskSafePointer that is associated with this restore
	 * @param fileRestoreSpec - Details to run this file restore with
	 * @throws TaskException 
	 */
	public static void scheduleRestore(Agent agent, DiskSafePointer pointer, FileRestoreSpec fileRestoreSpec) throws TaskException {
		// Both arguments are replaced by persistence-backed objects, so only their ids are used
		// from the caller.
		agent = EntityManagerFacade.getReference(Agent.class, agent.getId());
		pointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, pointer.getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setAgent(agent);
		taskInstance.setEnabled(true);
		taskInstance.setTaskClass(FileRestoreTask.class);

		TaskSchedule taskSchedule = new TaskSchedule();
		// Restore jobs run once: frequency NOW, with a crontab entry parsed from FrequencyType's
		// NOW string. A parse failure becomes a TaskException before anything is persisted.
		taskSchedule.setFrequencyType(FrequencyType.NOW);
		taskSchedule.setTaskInstance(taskInstance);
		try {
			taskSchedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			throw new TaskException(e, ERROR_SETTING_CRONTAB_SCHEDULE);
		}

		// The restore spec is stored under "fileRestoreSpec" after the instance and schedule have
		// been merged. Queueing happens only if all three merges succeed.
		try {
			EntityManagerFacade.mergePOJO(taskInstance);
			EntityManagerFacade.mergePOJO(taskSchedule);
			TaskFacade.setTaskInstanceData(taskInstance, "fileRestoreSpec", fileRestoreSpec);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_RESTORE);
		}

		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(taskSchedule);
	}

	/**
	 * Schedules a vacuum to be run immediately.
	 * 
	 * @param pointer - DiskSafePointer that is associated with this vacuum
	 * @throws TaskException 
	 */
	public static void scheduleVacuum(DiskSafePointer pointer) throws TaskException {
		// With no agent on the pointer, the task instance is created with a null agent.
		Agent agent = null;

		// Agent may not be available yet
		if (pointer.getAgent() != null)
			agent = EntityManagerFacade.getReference(Agent.class, pointer.getAgent().getId());

		pointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, pointer.getId());

		// A vacuum stores no task-instance data, only the task class, pointer and optional agent.
		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setAgent(agent);
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setEnabled(true);
		taskInstance.setTaskClass(VacuumTask.class);

		TaskSchedule taskSchedule = new TaskSchedule();
		taskSchedule.setFrequencyType(FrequencyType.NOW);
		taskSchedule.setTaskInstance(taskInstance);
		try {
			taskSchedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			throw new TaskException(e, ERROR_SETTING_CRONTAB_SCHEDULE);
		}

		try {
			EntityManagerFacade.mergePOJO(taskInstance);
			EntityManagerFacade.mergePOJO(taskSchedule);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_VACUUM);
		}

		// Queued right after the instance and schedule are merged, as with the restore jobs.
		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(taskSchedule);
	}

	/**
	 * Schedules a database restore to be run immediately.
	 * 
	 * @param databaseRestoreSpec - Details for the database restore
	 * @throws TaskException 
	 */
	public static void scheduleDatabaseRestore(DatabaseRestoreSpec databaseRestoreSpec) throws TaskException {
		// The agent is found through the stored pointer's agent id, so the pointer must have an
		// agent here; the id is read without a null check.
		DiskSafePointer pointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, databaseRestoreSpec.getDiskSafePointer().getId());
		Agent agent = EntityManagerFacade.find(Agent.class, pointer.getAgent().getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setAgent(agent);
		taskInstance.setEnabled(true);
		taskInstance.setTaskClass(DatabaseRestoreTask.class);

		TaskSchedule taskSchedule = new TaskSchedule();
		taskSchedule.setFrequencyType(FrequencyType.NOW);
		taskSchedule.setTaskInstance(taskInstance);
		try {
			taskSchedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			throw new TaskException(e, ERROR_SETTING_CRONTAB_SCHEDULE);
		}

		try {
			EntityManagerFacade.mergePOJO(taskInstance);
			EntityManagerFacade.mergePOJO(taskSchedule);
			// The whole restore spec, including its pointer reference, is stored as task-instance
			// data under "databaseRestoreSpec". Any merge failure is reported under the general
			// restore message key.
			TaskFacade.setTaskInstanceData(taskInstance, "databaseRestoreSpec", databaseRestoreSpec);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_RESTORE);
		}

		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(taskSchedule);
	}

	/**
	 * Schedules a bare metal restore to be run immediately
	 * 
	 * @param bareMetalRestoreSpec - Details for the bare metal restore
	 * @throws TaskException 
	 */
	public static void scheduleBareMetalRestore(BareMetalRestoreSpec bareMetalRestoreSpec) throws TaskException {
		// Same flow as the database restore. The agent is read from the stored pointer, and the
		// spec is saved under "bareMetalRestoreSpec" before queueing.
		DiskSafePointer pointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, bareMetalRestoreSpec.getDiskSafePointer().getId());
		Agent agent = EntityManagerFacade.find(Agent.class, pointer.getAgent().getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setAgent(agent);
		taskInstance.setEnabled(true);
		taskInstance.setTaskClass(BareMetalRestoreTask.class);

		TaskSchedule taskSchedule = new TaskSchedule();
		taskSchedule.setFrequencyType(FrequencyType.NOW);
		taskSchedule.setTaskInstance(taskInstance);
		try {
			taskSchedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			throw new TaskException(e, ERROR_SETTING_CRONTAB_SCHEDULE);
		}

		try {
			EntityManagerFacade.mergePOJO(taskInstance);
			EntityManagerFacade.mergePOJO(taskSchedule);
			TaskFacade.setTaskInstanceData(taskInstance, "bareMetalRestoreSpec", bareMetalRestoreSpec);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_RESTORE);
		}

		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(taskSchedule);
	}

	/**
	 * Returns whether or not the given task instance is active.
	 * 
	 * @param taskInstance - Task instance to check
	 * @return True if task instance is active
	 */
	public static boolean isTaskRunning(TaskInstance taskInstance) {
		// Asks the scheduler whether it currently holds this instance. No database state is read.
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().containsInstance(taskInstance);
	}

	/**
	 * Finds the task associated with the given task execution context.
	 * 
	 * @param taskExecutionContext - TaskExecutionContext to find Task with
	 * @return Task associated with given task execution context
	 */
	public static Task getTask(TaskExecutionContext taskExecutionContext) {
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTask(taskExecutionContext);
	}

	/**
	 * Finds a refreshed version of the given task execution context.
	 * 
	 * @param tec - TaskExecutionContext to reference
	 * @return Refreshed version of the given task execution context (if task is still running) or the persisted
	 *         TaskExecutionContext (if task is not running)
	 */
	public static TaskExecutionContext getUpdatedTaskExecutionContext(TaskExecutionContext tec) {
		if (tec == null) {
			return null;
		}
		Task t = TaskFacade.getTask(tec);
		// Prefers the running task's live context. If the scheduler has no task for it, the
		// context is re-read from storage using the runtime class of the argument and its id.
		tec = t != null ? t.getTaskExecutionContext() : EntityManagerFacade.findPOJO(tec.getClass(), tec.getId());

		return tec;
	}

	public static List<TaskInstance> getAllPolicies() {
		// Policies are the task instances whose taskClass equals DataProtectionPolicyTask.
		QueryParameter<Class<?>> qp = new QueryParameter<Class<?>>("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.findPOJOByQueryParameter(TaskInstance.class, qp);
	}

	public static void saveRunningTaskData(TaskExecutionContext tec) throws PersistenceException {
		// Writes each running-data entry through putTaskExecutionContextData, which stores one row
		// per key and puts the same key and value back into the running data.
		Map<String, Serializable> data = tec.getRunningTaskData();
		if (data == null) {
			return;
		}
		Set<String> keys = data.keySet();
		for (String k : keys) {
			TaskFacade.putTaskExecutionContextData(tec, k, data.get(k));
		}
	}

	/**
	 * Saves the given task execution context, keeping its running data, running status and task signal on the
	 * returned copy.
	 * 
	 * @param tec - TaskExecutionContext that has been updated and needs to be persisted
	 * @return Persisted version of the given task execution context
	 * @throws PersistenceException - Thrown if error occurs while saving context
	 */
	public static TaskExecutionContext save(TaskExecutionContext tec) throws PersistenceException {
		// The stored copy decides the links: if it has no task instance or schedule, the incoming
		// context's link is cleared before merging.
		TaskExecutionContext reference = EntityManagerFacade.findPOJO(TaskExecutionContext.class, tec.getId());

		if (reference.getTaskInstance() == null) {
			tec.setTaskInstance(null);
		}
		if (reference.getTaskSchedule() == null) {
			tec.setTaskSchedule(null);
		}
		// The signal, running data and both status keys and parameters are captured before
		// merging. They are set again on the object mergePOJO returns, which is the one handed
		// back to the caller.
		TaskSignal ts = tec.getTaskSignal();

		Map<String, Serializable> runningTaskData = tec.getRunningTaskData();
		String verboseKey = tec.getVerboseRunningStatusKey();
		ArrayList<Serializable> verboseParameters = tec.getVerboseRunningStatusParameters();

		String simpleKey = tec.getRunningStatusKey();
		ArrayList<Serializable> simpleParameters = tec.getRunningStatusParameters();

		// Running data is written as separate context-data rows before the context itself is
		// merged.
		TaskFacade.saveRunningTaskData(tec);

		tec = EntityManagerFacade.mergePOJO(tec);
		tec.setRunningTaskData(runningTaskData);
		tec.setRunningStatusFromList(simpleKey, simpleParameters);
		tec.setVerboseRunningStatusFromList(verboseKey, verboseParameters);
		// The signal is set again only when one was present, so a null signal does not overwrite
		// whatever the merged copy holds.
		if (ts != null) {
			tec.setTaskSignal(ts);
		}
		return tec;
	}

	public static Serializable getUpdatedTaskExecutionContextData(TaskExecutionContext tec, String key) {
		if (tec == null) {
			return null;
		}
		// With a live task, the value comes from its in-memory running data. Otherwise it is read
		// from the stored row keyed by (context, key), and a missing row gives null.
		Task t = TaskFacade.getTask(tec);
		TaskExecutionContext runningTaskExecutionContext = t != null ? t.getTaskExecutionContext() : null;

		if (runningTaskExecutionContext == null) {
			return TaskFacade.getTaskExecutionContextData(tec, key);
		}

		return runningTaskExecutionContext.getRunningTaskData().get(key);
	}

	public static Serializable getTaskExecutionContextData(TaskExecutionContext tec, String key) {
		// Context data rows use a composite key of the context and the map key, so one context
		// holds at most one row per key.
		TaskExecutionContextDataID id = new TaskExecutionContextDataID();
		id.setMapKey(key);
		id.setTaskExecutionContext(tec);
		TaskExecutionContextData tecd = EntityManagerFacade.findPOJO(TaskExecutionContextData.class, id);
		return tecd != null ? tecd.getData() : null;
	}

	public static void putTaskExecutionContextData(TaskExecutionContext tec, String key, Serializable o) throws PersistenceException {
		TaskExecutionContextDataID id = new TaskExecutionContextDataID();
		id.setMapKey(key);
		id.setTaskExecutionContext(tec);
		// Updates the existing row or creates one, then mirrors the value into the context's
		// running data so live reads see it without a database query.
		TaskExecutionContextData tecd = EntityManagerFacade.findPOJO(TaskExecutionContextData.class, id);
		if (tecd != null) {
			tecd.setData(o);
		} else {
			tecd = new TaskExecutionContextData(tec, key, o);
		}
		EntityManagerFacade.mergePOJO(tecd);
		tec.getRunningTaskData().put(key, o);
	}

	public static List<TaskLogMessage> getAlertLogMessages(TaskAlert taskAlert) {
		return TaskAlertFacade.getInstance().getAlertLogMessages(taskAlert);
	}

	public static void addAlertLogMessage(TaskAlert taskAlert, TaskLogMessage taskLogMessage) throws PersistenceException {
		TaskAlertFacade.getInstance().addTaskLogMessage(taskAlert, taskLogMessage);
	}

	/**
	 * Returns the first alert of this context with the given key, or null when the query returns
	 * null or an empty list.
	 */
	public static TaskAlert containsAlertWithKey(TaskExecutionContext tec, String alertKey) {
		List<QueryParameter> params = new ArrayList<QueryParameter>();
		params.add(new QueryParameter("taskExecutionContext", "taskExecutionContext", tec, QueryComparisonOperator.EQUAL));
		params.add(new QueryParameter("alertKey", "alertKey", alertKey, QueryComparisonOperator.EQUAL));
		List<TaskAlert> taskAlerts = EntityManagerFacade.findPOJOByQueryParameters(TaskAlert.class, QueryLogicalOperator.AND, params);
		if (taskAlerts != null && taskAlerts.size() > 0) {
			return taskAlerts.get(0);
		}
		return null;
	}

	public static Boolean hasAlerts(TaskExecutionContext tec) {
		Integer foundAlertCount = TaskAlertFacade.getInstance().getTaskAlertCount(tec);
		// A null count is treated as no alerts.
		return (foundAlertCount != null && (foundAlertCount.intValue() > 0) ? true : false);
	}

	public static Integer getTaskAlertCount(TaskExecutionContext tec) {
		return TaskAlertFacade.getInstance().getTaskAlertCount(tec);
	}

	public static List<TaskAlert> getAlerts(TaskExecutionContext tec) {
		return TaskAlertFacade.getInstance().getAlerts(tec);
	}

	public static TaskAlert newAlert(TaskExecutionContext tec, String alertMessageKey, Serializable... params) {
		return new TaskAlert(tec, alertMessageKey, params);
	}

	/**
	 * Level mapping: ERROR uses SEVERE, WARN uses WARNING, and INFO and CONFIG keep their own
	 * levels.
	 */
	public static TaskLogMessage newERRORLogMessage(TaskExecutionContext tec, String messageKey, Serializable... messageParameters) {
		return new TaskLogMessage(tec, Level.SEVERE, messageKey, messageParameters);
	}

	public static TaskLogMessage newWARNLogMessage(TaskExecutionContext tec, String messageKey, Serializable... messageParameters) {
		return new TaskLogMessage(tec, Level.WARNING, messageKey, messageParameters);
	}

	public static TaskLogMessage newINFOLogMessage(TaskExecutionContext tec, String messageKey, Serializable... messageParameters) {
		return new TaskLogMessage(tec, Level.INFO, messageKey, messageParameters);
	}

	public static TaskLogMessage newCONFIGLogMessage(TaskExecutionContext tec, String messageKey, Serializable... messageParameters) {
		return new TaskLogMessage(tec, Level.CONFIG, messageKey, messageParameters);
	}

	public static TaskLogMessage newAgentLogMessage(TaskExecutionContext tec, Level level, Date timestamp, String agentMessage) {
		// Marks the message as coming from the agent and stores the agent's text as the single
		// parameter of the "{0}" message key, along with the agent's timestamp.
		return new TaskLogMessage(tec, com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource.AGENT, level, AGENT_TASK_MESSAGE_STRING, timestamp, agentMessage);
	}

	public static MergedRecoveryPoint newMergedRecoveryPoint(TaskExecutionContext tec, Long id, Date createdOnTimestamp) {
		return new MergedRecoveryPoint(tec, id, createdOnTimestamp);
	}

	public static TaskInstanceData getTaskInstanceData(TaskInstance taskInstance, String mapKey) {
		List<QueryParameter> params = new ArrayList<QueryParameter>();
		params.add(new QueryParameter("taskInstance", "taskInstance", taskInstance, QueryComparisonOperator.EQUAL));
		params.add(new QueryParameter("mapKey", "mapKey", mapKey, QueryComparisonOperator.EQUAL));
		// Looks up the single row matching both the task instance and the map key.
		return EntityManagerFacade.getSinglePOJOResultForQueryParameters(TaskInstanceData.class, QueryLogicalOperator.AND, params);
	}

	public static Serializable getTaskInstanceDataValue(TaskInstance taskInstance, String mapKey) {
		TaskInstanceData taskInstanceData = getTaskInstanceData(taskInstance, mapKey);
		return taskInstanceData == null ? null : taskInstanceData.getData();
	}

	public static void setTaskInstanceData(TaskInstance taskInstance, String mapKey, Serializable value) throws PersistenceException {
		// Upsert: an existing row gets the new value, otherwise a new row is created. Either way
		// one merge writes it, so repeated calls with the same key keep one row.
		TaskInstanceData data = getTaskInstanceData(taskInstance, mapKey);

		if (data != null) {
			data.setData(value);
		}

		if (data == null) {
			data = new TaskInstanceData(taskInstance, mapKey, value);
		}
		EntityManagerFacade.mergePOJO(data);
	}
	
	public static void removeTaskInstanceData(TaskInstance taskInstance, String mapKey) throws PersistenceException {
		TaskInstanceData data = getTaskInstanceData(taskInstance, mapKey);
		
		// Removing a key that has no row is a no-op.
		if (data == null) {
			return;
		}
		
		EntityManagerFacade.removePOJO(data);
	}

	public static List<TaskInstanceData> getAllTaskInstanceData(TaskInstance taskInstance) {
		QueryParameter<TaskInstance> qp = new QueryParameter<TaskInstance>("taskInstance", "taskInstance", taskInstance, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.findPOJOByQueryParameter(TaskInstanceData.class, qp);
	}

	public static Map<String, Serializable> getTaskInstanceDataMap(TaskInstance taskInstance) {
		Map<String, Serializable> ret = new HashMap<String, Serializable>();
		List<TaskInstanceData> allData = getAllTaskInstanceData(taskInstance);
		// A null query result gives an empty map. If two rows share a map key, the one later in
		// the query's order replaces the earlier one.
		if (allData == null) {
			return ret;
		}
		for (TaskInstanceData d : allData) {
			ret.put(d.getMapKey(), d.getData());
		}
		return ret;
	}

	public static List<TaskExecutionContextData> getAllTaskExecutionContextData(TaskExecutionContext taskExecutionContext) {
		// Filters on the context part of the composite id, so every key stored for the context is
		// returned.
		QueryParameter<TaskExecutionContext> qp = new QueryParameter<TaskExecutionContext>("id.taskExecutionContext", "taskExecutionContext", taskExecutionContext, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.findPOJOByQueryParameter(TaskExecutionContextData.class, qp);
	}

	public static Map<String, Serializable> getTaskExecutionContextDataMap(TaskExecutionContext taskExecutionContext) {
		Map<String, Serializable> ret = new HashMap<String, Serializable>();
		List<TaskExecutionContextData> allData = getAllTaskExecutionContextData(taskExecutionContext);
		if (allData == null) {
			return ret;
		}
		for (TaskExecutionContextData d : allData) {
			ret.put(d.getMapKey(), d.getData());
		}
		return ret;
	}

	public static List<TaskSchedule> getAllTaskSchedules(TaskInstance taskInstance) {
		QueryParameter<TaskInstance> qp = new QueryParameter<TaskInstance>("taskInstance", "taskInstance", taskInstance, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.findPOJOByQueryParameter(TaskSchedule.class, qp);
	}

	public static TaskSchedule getPrimaryTaskSchedule(TaskInstance taskInstance) {
		// Returns the first schedule in query order, or null when none exists.
		// taskInstanceHasSchedule and editDataProtectionPolicy both rely on this.
		List<TaskSchedule> allSchedules = getAllTaskSchedules(taskInstance);
		if (allSchedules == null || allSchedules.isEmpty()) {
			return null;
		}
		return allSchedules.get(0);
	}

	public static Boolean taskInstanceHasSchedule(TaskInstance taskInstance) {
		if (getPrimaryTaskSchedule(taskInstance) == null) {
			return false;
		}
		return true;
	}

	public static List<RestoredDatabasePK> getRestoredDatabaseIDs(TaskExecutionContext taskExecutionContext) {
		// Returns only primary keys. getRestoredDatabases then loads each entity.
		QueryParameter<TaskExecutionContext> qp = new QueryParameter<TaskExecutionContext>("id.taskExecutionContext", "taskExecutionContext", taskExecutionContext, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.getPrimaryKeysForPOJO(RestoredDatabase.class, qp);
	}

	public static List<RestoredDatabase> getRestoredDatabases(List<RestoredDatabasePK> ids) {
		List<RestoredDatabase> restoredDatabases = new ArrayList<RestoredDatabase>();
		// One findPOJO call per key. Whatever it returns is added, so the result has the same
		// length and order as ids.
		for (RestoredDatabasePK pK : ids) {
			restoredDatabases.add(EntityManagerFacade.findPOJO(RestoredDatabase.class, pK));
		}
		return restoredDatabases;
	}

	public static List<RestoredTablePK> getRestoredTableIDs(RestoredDatabase restoredDatabase) {
		// Tables, views and stored procedures are all selected by the restored database part of
		// their composite ids, and each is loaded with one lookup per key.
		QueryParameter<RestoredDatabase> qp = new QueryParameter<RestoredDatabase>("id.restoredDatabase", "restoredDatabase", restoredDatabase, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.getPrimaryKeysForPOJO(RestoredTable.class, qp);
	}

	public static List<RestoredTable> getRestoredTables(List<RestoredTablePK> ids) {
		List<RestoredTable> restoredTables = new ArrayList<RestoredTable>();
		for (RestoredTablePK pK : ids) {
			restoredTables.add(EntityManagerFacade.findPOJO(RestoredTable.class, pK));
		}
		return restoredTables;
	}

	public static List<RestoredViewPK> getRestoredViewIDs(RestoredDatabase restoredDatabase) {
		QueryParameter<RestoredDatabase> qp = new QueryParameter<RestoredDatabase>("id.restoredDatabase", "restoredDatabase", restoredDatabase, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.getPrimaryKeysForPOJO(RestoredView.class, qp);
	}

	public static List<RestoredView> getRestoredViews(List<RestoredViewPK> ids) {
		List<RestoredView> restoredViews = new ArrayList<RestoredView>();
		for (RestoredViewPK pK : ids) {
			restoredViews.add(EntityManagerFacade.findPOJO(RestoredView.class, pK));
		}
		return restoredViews;
	}

	public static List<RestoredStoredProcedurePK> getRestoredStoredProcedureIDs(RestoredDatabase restoredDatabase) {
		QueryParameter<RestoredDatabase> qp = new QueryParameter<RestoredDatabase>("id.restoredDatabase", "restoredDatabase", restoredDatabase, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.getPrimaryKeysForPOJO(RestoredStoredProcedure.class, qp);
	}

	public static List<RestoredStoredProcedure> getRestoredStoredProcedures(List<RestoredStoredProcedurePK> ids) {
		List<RestoredStoredProcedure> restoredStoredProcedures = new ArrayList<RestoredStoredProcedure>();
		for (RestoredStoredProcedurePK pK : ids) {
			restoredStoredProcedures.add(EntityManagerFacade.findPOJO(RestoredStoredProcedure.class, pK));
		}
		return restoredStoredProcedures;
	}

}
