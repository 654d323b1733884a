/*
 * Adds up the size and count of every object a file restore would cover, walking a recovery
 * point's filesystem below the spec's base path. run fetches the shared FileRestoreStats from the
 * task context, turns the base path into tokens, and hands each selected child to
 * calculateFileListSize. estimateSize and estimateDirSize then call each other once per directory
 * level, updating the running totals and the shared stats after each object. Objects that cannot
 * be read are alerted, flagged and left out of the totals, so the final figures can fall short and
 * a warning is logged.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;
import com.dalralin.util.NonLocalizedByteSizeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

public class EstimateFileRestoreSizeWorker extends BaseWorker {
	@I18NMessage(value = "Calculating restore size")
	public static final String CALCULATING_RESTORE_SIZE = "Messages.Main.calculating-restore-size";

	@I18NMessage(value = "Calculation complete")
	public static final String CALCULATION_COMPLETE = "Messages.Main.calculation-complete";

	@I18NMessage(value = "Failed to read filesystem for directory {0}")
	public static final String FAILED_TO_READ_FILESYSTEM_FOR_DIRECTORY = "Messages.Main.failed-to-read-filesystem-for-directory";

	@I18NMessage(value = "Failed to read filesystem for {0}")
	public static final String FAILED_TO_READ_FILESYSTEM_FOR_OBJECT = "Messages.Main.failed-to-read-filesystem-for-object";

	@I18NMessage(value = "Calculating restore size, {0} files processed ({1})")
	public static final String ESTIMATING_RESTORE_SIZE = "Messages.Main.estimating-restore-size";

	@I18NMessage(value = "Calculated {0} to restore ({1} files)")
	public static final String ESTIMATED_BYTES_TO_RESTORE = "Errors.Main.estimated-bytes-to-restore";

	@I18NMessage(value = "Errors encountered during calculations")
	public static final String ERRORS_ENCOUNTERED_DURING_CALCULATIONS = "Errors.Main.errors-encountered-during-calculations";

	@I18NMessage(value = "Estimated size and file count may not be accurate")
	public static final String ESTIMATED_SIZE_AND_COUNT_MAY_NOT_BE_ACCURATE = "Errors.Main.estimated-size-and-object-count-may-not-be-accurate";

	protected FileRestoreSpec spec;
	/**
	 * Taken from the task context in run, not in the constructor. estimateSize pushes the running
	 * totals into it after every counted object.
	 */
	protected FileRestoreStats stats;
	protected RecoveryPoint recoveryPoint;

	protected Long objectsProcessed = 0L;
	protected Long estimatedRestoreSize = 0L;
	/**
	 * Set to true whenever an object fails to open and never reset in this class, so a single
	 * failure triggers both warnings at the end of calculateFileListSize.
	 */
	protected Boolean metaDataErrors = false;
	/**
	 * Tokens of the spec's base path, set by run. estimateSize prefixes them to every relative
	 * object path, so they must be set before any size is estimated.
	 */
	private List<String> effectiveBaseComponents;

	public Long getObjectsProcessed() {
		return objectsProcessed;
	}

	public Long getEstimatedRestoreSize() {
		return estimatedRestoreSize;
	}

	/**
	 * Leaves spec and recoveryPoint null, but run dereferences both, so they must be assigned
	 * before run is called.
	 */
	public EstimateFileRestoreSizeWorker(TaskExecutionContext ctx) {
		super(ctx);
	}

	public EstimateFileRestoreSizeWorker(TaskExecutionContext ctx,
			FileRestoreSpec spec, RecoveryPoint recoveryPoint) {
		this(ctx);
		this.spec = spec;
		this.recoveryPoint = recoveryPoint;

	}

	/**
	 * Each child token becomes a one-element relative path because initialPath is empty. For
	 * example, with base tokens [x, y] and children [a, b], the lookups are [x, y, a] and [x, y,
	 * b].
	 */
	public void run() throws WorkerException, InterruptedException {
		stats = (FileRestoreStats) ctx.getRunningTaskData().get(
				"fileRestoreStats");
		// FileRestoreStats must already be stored in the running task data under fileRestoreStats.
		// Without it the run fails before anything is counted.
		if (stats == null) {
			throw new IllegalStateException(
					"No FileRestoreStats in execution context");
		}

		List initialObjects = spec.getChildTokens();

		List initialPath = new ArrayList();

		effectiveBaseComponents = RecoveryPoint.tokenizePath(spec
				.getBasePath());

		calculateFileListSize(initialObjects, initialPath);
	}

	protected void calculateFileListSize(List<String> pathsToRestore,
			List<String> initialDirectory) throws AgentWorkerException,
			InterruptedException {
		info("Messages.Main.calculating-restore-size");
		setRunningStatus("Messages.Main.calculating-restore-size");

		for (String s : pathsToRestore) {
			// Each entry is appended to a copy of the starting directory, so the caller's list is
			// not changed.
			List fullPath = new ArrayList<String>(initialDirectory);

			fullPath.add(s);

			estimateSize(fullPath);
		}

		info("Messages.Main.calculation-complete");

		info("Errors.Main.estimated-bytes-to-restore",
				new Object[] {
						NonLocalizedByteSizeFormatter
								.getFriendlyString(this.estimatedRestoreSize),
						this.objectsProcessed });

		if (this.metaDataErrors.booleanValue()) {
			warn("Errors.Main.errors-encountered-during-calculations");
			warn("Errors.Main.estimated-size-and-object-count-may-not-be-accurate");
		}
	}

	private void estimateSize(List<String> objectPath)
			throws InterruptedException {
		checkInterrupt();
		// The lookup uses the absolute token list, with the base components first, while
		// objectPath stays relative; the relative form is what gets passed on to estimateDirSize.
		List path = new ArrayList(effectiveBaseComponents);
		path.addAll(objectPath);

		Inode obj = null;
		try {
			// A MetaDataException and a null result are handled alike. The failure is alerted with
			// the OS-style absolute path, the flag is set, and the object and everything below it
			// are left out of the totals.
			obj = this.recoveryPoint.openFSInode(path);
		} catch (MetaDataException e) {
			assureAlertErrorWithException(
					e,
					"Errors.Main.errors-encountered-during-calculations",
					"Messages.Main.failed-to-read-filesystem-for-object",
					new Object[] { convertToOsPath(path,
							this.spec.isWindows(), false) });

			this.metaDataErrors = true;
			return;
		}

		if (obj == null) {
			assureAlertError(
					"Errors.Main.errors-encountered-during-calculations",
					"Messages.Main.failed-to-read-filesystem-for-object",
					new Object[] { convertToOsPath(path,
							this.spec.isWindows(), false) });

			this.metaDataErrors = true;
			return;
		}

		// Every opened object is counted, directories included, so a directory adds its own inode
		// size on top of its children's sizes.
		this.estimatedRestoreSize = Long.valueOf(this.estimatedRestoreSize
				.longValue() + obj.getSize());
		this.objectsProcessed = Long.valueOf(this.objectsProcessed.longValue() + 1L);
		this.stats.setEstimate(this.estimatedRestoreSize, this.objectsProcessed);

		setVerboseRunningStatus("Messages.Main.estimating-restore-size",
				new Object[] {
						this.objectsProcessed,
						NonLocalizedByteSizeFormatter
								.getFriendlyString(this.estimatedRestoreSize) });

		// Objects whose mode, masked with 0xF000, equals 16384 are opened again as full FsObjects
		// and cast to Directory so the walk can descend into them; any other type ends here.
		if ((obj.getMode() & 0xF000) == 16384) {
			FsObject fsObj = null;
			try {
				fsObj = this.recoveryPoint.openFSObject(path);
			} catch (MetaDataException e) {
				assureAlertErrorWithException(
						e,
						"Errors.Main.errors-encountered-during-calculations",
						"Messages.Main.failed-to-read-filesystem-for-directory",
						new Object[] { convertToOsPath(path,
								this.spec.isWindows(), false) });

				this.metaDataErrors = true;
				return;
			}
			// objectPath, not path, is passed on because estimateSize adds the base components
			// itself; passing path would prefix them twice.
			estimateDirSize(objectPath, obj, (Directory) fsObj);
		}
	}

	/**
	 * Recursion depth grows by two frames per directory level, one here and one in estimateSize.
	 */
	private void estimateDirSize(List<String> path, Inode inode, Directory fsObj)
			throws InterruptedException {
		checkInterrupt();

		Map<String, ?> dirmap = fsObj.getInodePtrMap();

		for (String key : dirmap.keySet()) {
			// Skipping . and .. keeps the walk from reopening the same directory or climbing to
			// its parent, either of which would recurse without end.
			if ((key.equals(".")) || (key.equals(".."))) {
				continue;
			}

			List newpath = new ArrayList();
			newpath.addAll(path);
			newpath.add(key);

			estimateSize(newpath);
		}
	}

	/**
	 * Joins tokens with the platform's separator. On Windows, relative is ignored and nothing is
	 * prefixed, so [C:, data] gives C:\data. Otherwise a leading slash is added unless relative is
	 * set: [home, u] gives /home/u, or home/u when relative. An empty non-relative list gives just
	 * /.
	 */
	protected static String convertToOsPath(List<String> path,
			boolean isWindowsOs, boolean relative) {
		StringBuilder sb = new StringBuilder();

		boolean first = true;
		if (isWindowsOs) {
			for (String s : path) {
				if (first) {
					sb.append(s);
					first = false;
				} else {
					sb.append("\\");
					sb.append(s);
				}

			}

		} else {

			if (!relative) {
				sb.append("/");
			}
			for (String s : path) {
				if (first) {
					sb.append(s);
					first = false;
				} else {
					sb.append("/");
					sb.append(s);
				}

			}

		}

		return sb.toString();
	}

}
