/*
 * Restores files from a disk safe's recovery point to the task's agent, another agent or an
 * alternate host. setUp reads the FileRestoreSpec and picks the host mode. run then calls
 * performRestore, which opens the disk safe and recovery point, optionally runs a size estimate,
 * connects, and drives the restore worker while FileRestoreStats records progress. Resources are
 * released in nested finally blocks, and the final task state depends on whether an error alert
 * was recorded.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentRestoreFilesWorker;
import com.dalralin.backup.server.worker.EstimateFileRestoreSizeWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.io.File;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class FileRestoreTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(FileRestoreTask.class);

	private FileRestoreSpec fileRestoreSpec;

	private TaskAlert restoreErrorsAlert = null;
	protected FileRestoreStats fileRestoreStats;

	protected AgentRestoreFilesWorker restoreFilesWorker = null;
	@I18NMessage("Restore Files")
	public static final String DEFAULT_FILE_RESTORE_TASK_NAME = "Messages.Main.default-file-restore-task-name";

	@I18NMessage("One or more files failed restore")
	public static final String ONE_OR_MORE_FILES_FAILED_RESTORE_ALERT = "Alerts.Main.one-or-more-files-failed-restore";

	@I18NMessage("Errors encountered during file restore")
	public static final String ERRORS_ENCOUNTERED_DURING_FILE_RESTORE = "Errors.Main.errors-encountered-during-file-restore";

	@I18NMessage("Failed to start file restore")
	public static final String FAILED_TO_START_FILE_RESTORE = "Alerts.Main.filed-to-start-file-restore";

	@I18NMessage("Agent is not in recovery mode")
	public static final String AGENT_NOT_IN_RECOVERY_MODE = "Errors.Main.agent-is-not-in-recovery-mode";

	public FileRestoreTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public boolean scheduleable() {
		return true;
	}

	@Override
	protected void setUp() {
		super.setUp();
		this.fileRestoreSpec = (FileRestoreSpec) TaskFacade.getTaskInstanceDataValue(diskSafeTaskInstance,
				"fileRestoreSpec");

		// A target agent other than the task's own agent wins. Otherwise a HOST target switches to
		// a hostname and port and requires recovery mode. With neither, the host mode from the
		// base setUp stays.
		if (this.fileRestoreSpec.getRestoreToAgent() != null
				&& !this.fileRestoreSpec.getRestoreToAgent().equals(this.agent)) {
			this.hostMode = HostMode.ALTERNATE_AGENT;
			this.alternateAgent = EntityManagerFacade.find(Agent.class, this.fileRestoreSpec.getRestoreToAgent().getId());
		} else {
			if (this.fileRestoreSpec.getRestoreToType() == FileRestoreSpec.RestoreToType.HOST) {
				this.hostMode = HostMode.ALTERNATE_HOSTNAME;
				this.alternateHostname = this.fileRestoreSpec.getRestoreToHost();
				this.alternatePort = this.fileRestoreSpec.getRestoreToPort();
				requireRecoveryMode = true;
			}
		}

	}

	@Override
	public void run() throws InterruptedException {
		// setUp must run first, because performRestore reads fileRestoreSpec and the host
		// settings.
		setUp();
		try {
			performRestore();
		} finally {
			// Runs even when the restore throws; the state is ERROR only if restoreErrorsAlert has
			// been set.
			this.ctx.setState(restoreErrorsAlert == null ? TaskState.FINISHED : TaskState.ERROR);

		}
	}

	protected void performRestore() throws InterruptedException {
		// A fresh stats object for each run, given this context's id.
		fileRestoreStats = new FileRestoreStats(ctx.getId());
		try {
			// Published before any work starts, so readers of the context can follow both the
			// estimate and the transfer.
			setContextData("fileRestoreStats", fileRestoreStats);

			File diskSafeFile = diskSafeTaskInstance.getDiskSafePointer().getDiskSafeFile();
			try {
				DiskSafeMetaData diskSafeMetaData = DiskSafeManager.getInstance().openDiskSafe(diskSafeFile);
				RecoveryPoint recoveryPoint = null;
				try {
					// If this open fails, recoveryPoint stays null and is not closed, but the disk
					// safe is still returned.
					recoveryPoint = diskSafeMetaData.openRecoveryPointForReading(fileRestoreSpec.getRecoveryPointID());
					fileRestoreStats.setRecoveryPointCreatedOnTimeStamp(recoveryPoint.getCreatedOnTimestamp());

					// Optional phase. The context is saved after startedEstimate so the
					// ESTIMATE_RESTORE state is stored while the worker runs to completion on this
					// thread.
					if (this.fileRestoreSpec.getEstimateRestoreSize()) {
						fileRestoreStats.startedEstimate();
						saveTaskExecutionContext();
						EstimateFileRestoreSizeWorker worker = new EstimateFileRestoreSizeWorker(ctx, fileRestoreSpec,
								recoveryPoint);
						worker.run();
						fileRestoreStats.setEstimatedObjectCount(worker.getObjectsProcessed());
						fileRestoreStats.setEstimatedRestoreSize(worker.getEstimatedRestoreSize());
						fileRestoreStats.finishedEstimate();
					}

					// A failed connection returns early. Both finally blocks still release the
					// recovery point, disk safe and connection, and finishedTransfer is skipped.
					if (!connectAndAuthenticate()) {
						return;
					}
					// The worker needs the agent's OS, which is known only after connecting, so
					// the spec is updated and saved here.
					boolean windows = this.osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows;
					fileRestoreSpec.setWindows(windows);
					saveTaskExecutionContext();
					restoreFilesWorker = new AgentRestoreFilesWorker(ctx, fileRestoreSpec, fileRestoreStats, channel,
							windows, recoveryPoint);
					// The worker updates the shared stats over the channel; finishedTransfer runs
					// only if it returns normally.
					restoreFilesWorker.run();
					fileRestoreStats.finishedTransfer();

				} finally {
					if (recoveryPoint != null) {
						recoveryPoint.close();
					}
					// Pairs with openDiskSafe on every path out of the inner try.
					DiskSafeManager.getInstance().returnDiskSafe(diskSafeFile, diskSafeMetaData);
				}
			} catch (WorkerException e) {
				assureAlertErrorWithException(e, ONE_OR_MORE_FILES_FAILED_RESTORE_ALERT,
						ERRORS_ENCOUNTERED_DURING_FILE_RESTORE);
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, ONE_OR_MORE_FILES_FAILED_RESTORE_ALERT,
						ERRORS_ENCOUNTERED_DURING_FILE_RESTORE);
			}
		} finally {
			// Runs on every exit, including the early return and any exception.
			this.closeConnection();
			fileRestoreStats.endTiming();
		}

	}

}
