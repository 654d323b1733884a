/*
 * Removes one recovery point from an open disk safe. The MergedRecoveryPoint record is first
 * marked STARTED and persisted. The recovery point is then opened for deleting, and each device
 * membership is deleted using that device's entry in MergeRecoveryPointStats and the worker's
 * BlockStoreSignal. An update event fires after each device and again after the point is marked
 * deleted, and an opened point is always closed. The constructor validates the record up front,
 * and run registers the block-store signal on the task signal before calling mergeRecoveryPoint.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.facade.RecoveryPointInfo;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.MergedRecoveryPoint;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.MergeRecoveryPointDeviceStats;
import com.dalralin.backup.server.task.MergeRecoveryPointStats;

import mazz.i18n.annotation.I18NMessage;

public class MergeRecoveryPointWorker extends BaseWorker {

	@I18NMessage("Removing data for device {0} ({1}) from recovery point {2}")
	public static final String REMOVING_DATA_FOR_DEVICE_FROM_RECOVERY_POINT = "Message.Main.removing-data-for-device-from-recovery-point";

	@I18NMessage("Errors encountered while merging recovery point")
	public static final String ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINT = "Alerts.Main.errors-encountered-while-merging-recovery-point";

	@I18NMessage("Error merging device {0} ({1}) in recovery point {2}")
	public static final String ERROR_REMOVING_DEVICE_FROM_RECOVERY_POINT = "Errors.Main.error-removing-device-from-recovery-point";

	@I18NMessage("Error device {0} ({1}) in recovery point {2} had null stats")
	public static final String ERROR_DEVICE_FROM_RECOVERY_POINT_HAD_NULL_STATS = "Errors.Main.error-device-from-recovery-point-had-null-stats";

	@I18NMessage("Failed to open recovery point {0} for deleting")
	public static final String FAILED_TO_OPEN_RECOVERY_POINT_FOR_DELETING = "Errors.Main.failed-to-open-recovery-point-for-deleting";

	@I18NMessage("Error setting recovery point {0} as deleted")
	public static final String ERROR_SETTING_RECOVERY_POINT_AS_DELETED = "Errors.Main.error-setting-recovery-point-as-deleted";

	@I18NMessage("Merge recovery point stats is null")
	public static final String MERGE_STATS_IS_NULL = "Errors.Main.merge-stats-is-null";

	@I18NMessage("Merge state is null")
	public static final String MERGE_STATE_IS_NULL = "Errors.Main.merge-state-is-null";

	@I18NMessage("Merge stats is not type MergeRecoveryPointStats")
	public static final String MERGE_STATS_WRONG_TYPE = "Errors.Main.merge-stats-wrong-type";

	@I18NMessage("Recovery point id is invalid")
	public static final String RECOVERY_POINT_ID_INVALID = "Errors.Main.recovery-point-id-invalid";

	public static final String MERGED_RECOVERY_POINTS = "removedRecoveryPoints";

	/**
	 * Built from two class names, giving MergeRecoveryPointWorker's full name, a dot, then
	 * BlockStoreSignal's full name, for example
	 * com.dalralin.backup.server.worker.MergeRecoveryPointWorker.com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal.
	 */
	public static final String EXTENDED_SIGNAL_KEY = MergeRecoveryPointWorker.class
			.getName() + "." + BlockStoreSignal.class.getName();

	DiskSafePointer dsp;
	DiskSafeMetaData dsmd;

	/**
	 * One signal per worker. The same instance is registered on the task signal and passed to
	 * every deleteMembership call.
	 */
	BlockStoreSignal bsSignal = new BlockStoreSignal();

	MergedRecoveryPoint mrp;
	MergeRecoveryPointStats stats;

	Long recoveryPointToMerge;

	/**
	 * Rejects a closed safe, a negative recovery point id, null stats, a null state, or stats of
	 * any type other than MergeRecoveryPointStats. Apart from the closed-safe case, each exception
	 * carries a message key rather than text.
	 */
	public MergeRecoveryPointWorker(TaskExecutionContext ctx,
			DiskSafePointer dsp, DiskSafeMetaData dsmd, MergedRecoveryPoint mrp) {
		super(ctx);
		if (!dsmd.isOpen()) {
			throw new IllegalArgumentException(
					"MergeRecoveryPointWorker given a closed safe");
		}

		this.dsp = dsp;
		this.dsmd = dsmd;
		this.mrp = mrp;
		this.recoveryPointToMerge = mrp.getId().getRecoveryPointID();

		if (this.recoveryPointToMerge.longValue() < 0L) {
			throw new IllegalStateException(
					"Errors.Main.recovery-point-id-invalid");
		}

		if (mrp.getStats() == null) {
			throw new IllegalStateException("Errors.Main.merge-stats-is-null");
		}

		if (mrp.getState() == null) {
			throw new IllegalStateException("Errors.Main.merge-state-is-null");
		}

		if (!(mrp.getStats() instanceof MergeRecoveryPointStats)) {
			throw new IllegalStateException(
					"Errors.Main.merge-stats-wrong-type");
		}

		this.stats = ((MergeRecoveryPointStats) mrp.getStats());
	}

	public void run() throws WorkerException, InterruptedException {
		// The safe is checked again here because construction and run are separate calls.
		if (!this.dsmd.isOpen()) {
			throw new IllegalStateException(
					"MergeRecoveryPointWorker running with a closed disk safe");
		}

		// Registration is skipped when there is no task signal; the same bsSignal is still used
		// for the deletes.
		if (getTaskSignal() != null) {
			getTaskSignal()
					.addExtendedSignal(EXTENDED_SIGNAL_KEY, this.bsSignal);
		}

		mergeRecoveryPoint();
	}

	public void mergeRecoveryPoint() throws AgentWorkerException, InterruptedException {
		boolean success = false;
		// STARTED is persisted before anything is deleted. If that persist fails, the method
		// returns before the try block, so the finally does not run and mrp keeps STARTED in
		// memory with nothing deleted.
		this.mrp.setState(MergedRecoveryPointState.STARTED);
		try {
			EntityManagerFacade.mergePOJO(this.mrp);
		} catch (PersistenceException e) {
			assureAlertErrorWithException(e,
					"Alerts.Main.errors-encountered-while-merging-recovery-point",
					"Errors.Main.could-not-merge-recovery-points");
			return;
		}

		RecoveryPoint rp = null;
		try {
			// If opening fails, rp stays null, so the finally skips the close and sets ERROR.
			try {
				rp = this.dsmd
						.openRecoveryPointForDeleting(this.recoveryPointToMerge);
			} catch (MetaDataException e) {
				throw new AgentWorkerException(e,
						"Errors.Main.failed-to-open-recovery-point-for-deleting",
						new Object[] { this.recoveryPointToMerge });
			}
			// The loop walks a copy of the membership list, so any change deleteMembership makes
			// to rp's own collection does not disturb the iteration. checkInterrupt runs before
			// each device, so an interrupt stops the work between devices.
			for (RecoveryPointMembership rpm : new java.util.ArrayList<RecoveryPointMembership>(rp.getRecoveryPointMemberships())) {
				checkInterrupt();

				String uniqueId = rpm.getUniqueID();
				String primaryMountPoint = rpm.getPrimaryMountPoint();

				setVerboseRunningStatus(
						"Message.Main.removing-data-for-device-from-recovery-point",
						new Object[] { primaryMountPoint, uniqueId,
								rp.getId().toString() });

				MergeRecoveryPointDeviceStats mrpDevStats = this.stats
						.getStatsForDevice(uniqueId);

				// A device with no stats entry stops the whole merge. Later devices are left in
				// place, rp is closed, and the state becomes ERROR because success is still false.
				if (mrpDevStats == null) {
					assureAlertError(
							"Alerts.Main.errors-encountered-while-merging-recovery-point",
							"Errors.Main.error-device-from-recovery-point-had-null-stats",
							new Object[] { primaryMountPoint, uniqueId,
									rp.getId().toString() });
					return;
				}

				try {
					rp.deleteMembership(uniqueId, null, this.bsSignal,
							mrpDevStats);
				} catch (BlockStoreException e) {
					throw new AgentWorkerException(
							e,
							"Errors.Main.error-removing-device-from-recovery-point",
							new Object[] { primaryMountPoint, uniqueId,
									rp.getId() });
				}

				// Fires once per removed device, so listeners see the point shrink step by step.
				EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(
						this.dsp, this.dsmd, rp));
			}

			try {
				// The point is marked deleted only after every membership has been removed.
				rp.setAsDeleted();
			} catch (MetaDataException e) {
				throw new AgentWorkerException(e,
						"Errors.Main.error-setting-recovery-point-as-deleted",
						new Object[] { rp.getId() });
			}

			EventFacade.fireRecoveryPointUpdated(new RecoveryPointInfo(
					this.dsp, this.dsmd, rp));

			// Set as the very last step, so any exception or early return before it leaves the
			// record in ERROR.
			success = true;
		} finally {
			// The point is closed first, then the outcome is recorded on the in-memory mrp.
			if (rp != null) {
				rp.close();
			}
			if (success) {
				mrp.setState(MergedRecoveryPointState.FINISHED);
			}
			if (!success) {
				mrp.setState(MergedRecoveryPointState.ERROR);
			}

		}
	}
}
