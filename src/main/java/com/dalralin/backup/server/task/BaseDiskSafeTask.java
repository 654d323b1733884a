/*
 * Base class for agent tasks that work on one disk safe. setUp takes the disk safe pointer from
 * the context's task instance. It stops the task with an alert and an exception when there is no
 * pointer, or when the disk safe is disabled or closed. Subclasses then call openDiskSafe to fill
 * dsmd from the shared DiskSafeManager and returnDiskSafe to hand it back. Both use
 * diskSafePointer, so setUp must run before either.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import mazz.i18n.annotation.I18NMessage;

public abstract class BaseDiskSafeTask extends BaseAgentTask {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until openDiskSafe succeeds; returnDiskSafe checks it, so returning after a
	 * failed open does nothing.
	 */
	protected DiskSafeMetaData dsmd = null;

	/**
	 * Set in setUp from the task instance; it may be an unset pointer, which setUp rejects.
	 */
	protected DiskSafePointer diskSafePointer;
	protected DiskSafeTaskInstance diskSafeTaskInstance = null;

	
	/**
	 * Context data key under which setUp stores the pointer, only when one is set.
	 */
	public static final String DISK_SAFE_DETAILS_KEY = "diskSafeDetails";

	public BaseDiskSafeTask(TaskExecutionContext taskExecutionContext) {
		super(taskExecutionContext);
	}

	@Override
	protected void setUp() {
		// The parent setup runs first because the steps below read ctx and write context data.
		super.setUp();

		// A task instance of any other type is turned into a RuntimeException that keeps the cast
		// failure as its cause.
		try {
			this.diskSafeTaskInstance = (DiskSafeTaskInstance) this.ctx.getTaskInstance();
		} catch (ClassCastException e) {
			throw new RuntimeException("Task is not a disk safe task", e);
		}

		this.diskSafePointer = this.diskSafeTaskInstance.getDiskSafePointer();
		if (diskSafeTaskInstance.isDiskSafePointerSet()) {
			this.setContextData(BaseDiskSafeTask.DISK_SAFE_DETAILS_KEY, this.diskSafePointer);
		}

		// Disabled is checked before closed. Each failed check raises its alert, then throws a
		// RuntimeException with no message to abort setUp.
		if (this.diskSafeTaskInstance.isDiskSafePointerSet()) {
			if (!diskSafePointer.getEnabled()) {
				alertError(TaskFacade.newAlert(ctx, DISK_SAFE_DISABLED_ALERT), DISK_SAFE_AT_IS_DISABLED,
						diskSafePointer.getDescription(), diskSafePointer.getDiskSafePath());

				throw new RuntimeException();
			}

			if (!diskSafePointer.isOpen()) {
				alertError(TaskFacade.newAlert(ctx, DISK_SAFE_CLOSED_ALERT), DISK_SAFE_AT_IS_CLOSED,
						diskSafePointer.getDescription(), diskSafePointer.getDiskSafePath());
				throw new RuntimeException();
			}
		} else {
			// An unset pointer gets its own alert, with no description or path because there is
			// none to show.
			alertError(TaskFacade.newAlert(ctx, NO_DISK_SAFE_ALERT), NO_DISK_SAFE_OR_DISK_SAFE_WAS_REMOVED);
			throw new RuntimeException();
		}
	}

	
	/**
	 * Returns false after raising an alert instead of throwing when the manager reports a
	 * MetaDataException. In that case dsmd keeps its earlier value, null on a first call.
	 */
	protected boolean openDiskSafe() throws InterruptedException {
		boolean opened=false;
		try {
			this.dsmd = DiskSafeManager.getInstance().openDiskSafe(diskSafePointer.getDiskSafeFile());
			opened=true;
		} catch (MetaDataException e) {
			alertErrorWithException(e, COULD_NOT_OPEN_DISK_SAFE_ALERT, COULD_NOT_OPEN_DISK_SAFE,
					diskSafePointer.getDescription(), diskSafePointer.getDiskSafePath());
		}
		return opened;
	}

	/**
	 * Passes back the same file key used to open, together with the metadata obtained; skipped
	 * when no open succeeded.
	 */
	protected void returnDiskSafe() {
		if (this.dsmd != null) {
			DiskSafeManager.getInstance().returnDiskSafe(diskSafePointer.getDiskSafeFile(), dsmd);
		}
	}

	/**
	 * Alert and error keys come in pairs. In each detailed message, {0} takes the pointer
	 * description and {1} the disk safe path.
	 */
	@I18NMessage("Task has no disk safe to use")
	public static final String NO_DISK_SAFE_ALERT = "Alerts.Main.no-disk-safe-alert";

	@I18NMessage("No disk safe has been selected for this task or the disk safe it was using has been removed or deleted")
	public static final String NO_DISK_SAFE_OR_DISK_SAFE_WAS_REMOVED = "Errors.Main.no-disk-safe-or-disk-safe-was-removed-or-deleted";

	@I18NMessage("Could not open disk safe")
	public static final String COULD_NOT_OPEN_DISK_SAFE_ALERT = "Alerts.Main.could-not-open-disk-safe";

	@I18NMessage("Could not open disk safe {0} at path {1}")
	public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe";

	@I18NMessage("Disk safe is disabled")
	public static final String DISK_SAFE_DISABLED_ALERT = "Alerts.Main.disk-safe-disabled-alert";

	@I18NMessage("Disk safe {0} at path {1} is disabled")
	public static final String DISK_SAFE_AT_IS_DISABLED = "Errors.Main.disk-safe-at-is-disabled";

	@I18NMessage("Disk safe is closed")
	public static final String DISK_SAFE_CLOSED_ALERT = "Alerts.Main.disk-safe-closed-alert";

	@I18NMessage("Disk safe {0} at path {1} is closed")
	public static final String DISK_SAFE_AT_IS_CLOSED = "Errors.Main.disk-safe-at-is-closed";
	@I18NMessage("Error getting disk safe for task")
	public static final String ERROR_GETTING_DISK_SAFE_FOR_TASK = "Errors.Main.error-getting-disk-safe-for-task";

}
