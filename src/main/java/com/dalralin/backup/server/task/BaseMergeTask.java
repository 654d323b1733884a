package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.pojo.MergedRecoveryPoint;
import com.dalralin.backup.server.om.pojo.MergedRecoveryPointID;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.MergeRecoveryPointWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseMergeTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;
	/**
	 * Used only to log a failure to write a merge record back after a worker ran.
	 */
	private static Logger logger = LoggerFactory.getLogger(BaseMergeTask.class.getName());


	@I18NMessage("Errors encountered while merging recovery point(s)")
	public static final String ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS = "Alerts.Main.errors-encountered-while-merging-recovery-point";

	@I18NMessage("Could not merge recovery points")
	public static final String COULD_NOT_MERGE_RECOVERY_POINTS = "Errors.Main.could-not-merge-recovery-points";

	@I18NMessage("Merging recovery point {0} created on {1}")
	public static final String MERGING_RECOVERY_POINT = "Messages.Main.merging-recovery-point";

	@I18NMessage("Not all recovery points were merged successfully")
	public static final String NOT_ALL_RECOVERY_POINTS_WERE_MERGED_SUCCESSFULLY = "Errors.Main.not-all-recovery-points-were-merged-successfully";

	@I18NMessage("Successfully merged recovery point {0}")
	public static final String SUCCESSFULLY_MERGED_RECOVERY_POINT = "Messages.Main.successfully-merged-recovery-point";

	@I18NMessage("Failed to merge recovery point {0}")
	public static final String FAILED_TO_MERGE_RECOVERY_POINT = "Errors.Main.error-failed-to-merge-recovery-point";
	
	@I18NMessage("Error getting statistics for recovery point {0}")
	public static final String FAILED_TO_GET_STATS_FOR_RECOVERY_POINT = "Errors.Main.efailed-to-get-stats-for-recovery-point";

	@I18NMessage("Failed to save MergedRecoveryPoint for recovery point {0}")
	public static final String FAILED_TO_SAVE_MERGED_RECOVERY_POINT = "Errors.Main.error-failed-to-save-merged-recovery-point";

	public BaseMergeTask(TaskExecutionContext taskExecutionContext) {
		super(taskExecutionContext);
	}

	/**
	 * Works through the ids in list order, checking for interrupts between them. Records persisted
	 * before an exception stay stored, and the ids after it get none.
	 */
	private void createMergedRecoveryPoints(List<Long> recoveryPointIdsToMerge) throws InterruptedException,
			MetaDataException, PersistenceException {
		for (Long recoveryPointId : recoveryPointIdsToMerge) {
			checkInterrupt();
			RecoveryPoint rp = dsmd.getRecoveryPoint(recoveryPointId);

			MergeRecoveryPointStats stats = new MergeRecoveryPointStats(getTaskExecutionContext().getId(), rp);
			stats.addDevices(dsmd, rp);

			MergedRecoveryPoint mrp = TaskFacade.newMergedRecoveryPoint(getTaskExecutionContext(), rp.getId(),
					rp.getCreatedOnTimestamp());
			mrp.setStats(stats);
			mrp.setState(MergedRecoveryPointState.TODO);

			EntityManagerFacade.persistPOJO(mrp);
		}
	}

	/**
	 * Any failure in the first phase raises an alert and returns before a worker runs. In the
	 * second phase a missing or incomplete record, or a worker failure, also stops all remaining
	 * ids.
	 */
	protected void doMerge(List<Long> recoveryPointIdsToMerge) throws InterruptedException {
			
			try {
				createMergedRecoveryPoints(recoveryPointIdsToMerge);
				
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS,
						COULD_NOT_MERGE_RECOVERY_POINTS);
				return;
			
			} catch (PersistenceException e) {
				assureAlertErrorWithException(e, ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS,
						COULD_NOT_MERGE_RECOVERY_POINTS);
				return;
			}

		// Saves the context once all records exist, before any merge starts.
		this.saveTaskExecutionContext();
		for (Long recoveryPointIdToMerge : recoveryPointIdsToMerge) {
			checkInterrupt();

			// Records are keyed by this task execution together with the recovery point id,
			// matching how the first phase created them.
			MergedRecoveryPoint rps = EntityManagerFacade.findPOJO(MergedRecoveryPoint.class, new MergedRecoveryPointID(
					getTaskExecutionContext(), recoveryPointIdToMerge));

			// A missing record, null state or null stats aborts the whole merge rather than
			// skipping this one id. For example, with ids 5, 6 and 7 and no record for 6, id 7 is
			// never merged.
			if (rps == null) {
				assureAlertError(ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, FAILED_TO_GET_STATS_FOR_RECOVERY_POINT,
						recoveryPointIdToMerge);
				return;
			}
			if (rps.getState() == null) {
				assureAlertError(ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, "Errors.Main.merge-state-is-null");
				return;
			}

			if (rps.getStats() == null) {
				assureAlertError(ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, "Errors.Main.merge-stats-is-null");
				return;
			}

			// Status, log entry and context data are set and saved before the worker starts, so
			// the point in progress is visible while it runs.
			setRunningStatus(MERGING_RECOVERY_POINT, recoveryPointIdToMerge, rps.getCreatedOnTimestamp());
			this.info(MERGING_RECOVERY_POINT, recoveryPointIdToMerge, rps.getCreatedOnTimestamp());
			this.setContextData("mergedRecoveryPointInProcess", recoveryPointIdToMerge);
			this.setContextData("mergedRecoveryPointStatsInProcess", rps.getStats());
			this.setContextData("mergedRecoveryPointStateInProcess", rps.getState());

			this.saveTaskExecutionContext();
			MergeRecoveryPointWorker mrpw = new MergeRecoveryPointWorker(ctx, diskSafePointer, dsmd, rps);

			// A WorkerException raises an alert and breaks out of the loop. The finally block
			// still writes the record and saves the context first.
			try {
				mrpw.run();
				this.info(SUCCESSFULLY_MERGED_RECOVERY_POINT, recoveryPointIdToMerge);
			} catch (WorkerException e) {
				assureAlertErrorWithException(e, NOT_ALL_RECOVERY_POINTS_WERE_MERGED_SUCCESSFULLY,
						FAILED_TO_MERGE_RECOVERY_POINT, recoveryPointIdToMerge);
				break;
			} finally {
				// Writes rps back on success and failure alike. A persistence error here is only
				// logged, so the context save below still runs.
				try {
					EntityManagerFacade.mergePOJO(rps);
				} catch (PersistenceException e) {
					logger.error(e, FAILED_TO_SAVE_MERGED_RECOVERY_POINT, recoveryPointIdToMerge);
				}
				this.saveTaskExecutionContext();
			}
		}
	}
}
