/*
 * Vacuums each non-removed device of an opened disk safe with one VacuumWorker per device, all
 * sharing the VacuumStats object that setUp publishes into the task context. Before any worker
 * runs, the task sums each device's free page count into the progress total. It also records the
 * encryption type and compression settings as context data. run calls setUp and then
 * vacuumBlockStore, and always ends by setting the context to FINISHED or ERROR depending on
 * whether alert is set.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.VacuumWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

public class VacuumTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;

	@I18NMessage("Could not vacuum disk safe")
	public static final String COULD_NOT_VACUUM_DISK_SAFE = "Errors.Main.could-not-vacuum-disk-safe";

	protected TaskAlert alert = null;

	/**
	 * Created in setUp; calculatePages and vacuumBlockStore dereference it, so setUp must run
	 * before either.
	 */
	private VacuumStats vacuumStats;

	public VacuumTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	protected void setUp() {
		super.setUp();
		vacuumStats = new VacuumStats(ctx);
		setContextData("vacuumStats", vacuumStats);
		saveTaskExecutionContext();
	}

	@Override
	public void run() throws InterruptedException {
		setUp();
		try {
			vacuumBlockStore();
		} finally {
			ctx.setRunningStatus(null);
			// Runs even when vacuumBlockStore throws, including on interruption, so the context
			// never keeps a running status.
			ctx.setState(alert == null ? TaskState.FINISHED : TaskState.ERROR);
		}
	}

	public void calculatePages() {
		long totalPages = 0L;
		// A vacuum handle is opened only to read the free page count and is closed in the finally
		// even if reading fails. A MetaDataException drops that device from the total, so progress
		// can reach the 100 percent cap early.
		for (Device device : this.dsmd.getNonremovedDevices()) {
			try {
				VacuumHandle handle = this.dsmd.startVacuum(device.getUniqueID());
				try {
					totalPages += handle.getFreePageCount();
				} finally {
					handle.close();
				}
			} catch (MetaDataException e) {
				// device is left out of the page count
			}
		}
		this.vacuumStats.setProgressTotalPagesToProcess(totalPages);
	}

	public void vacuumBlockStore() throws InterruptedException {
		checkInterrupt();
		// When the disk safe cannot be opened, the task returns before the try, so returnDiskSafe
		// is not called.
		if (!openDiskSafe()) {
			return;
		}
		try {
			EncryptionType encryptionType = this.dsmd.getEncryptionType();
			CompressionType compType = this.dsmd.getCompType();
			Integer compLevel = this.dsmd.getCompLevel();
			Map<String, Serializable> contextData = new HashMap<String, Serializable>();
			contextData.put("encryptionType", encryptionType);
			contextData.put("compressionType", compType);
			contextData.put("compressionLevel", compLevel);
			// The progress total is computed before any worker runs, so percentages are meaningful
			// from the first page.
			calculatePages();
			setContextData(contextData);
			this.vacuumStats.setBytesBeforeVacuum(this.dsmd.getSizeInBytes());
			// The after size starts equal to the before size, taken from the same metadata call.
			this.vacuumStats.setBytesAfterVacuum(this.dsmd.getSizeInBytes());
			for (Device device : this.dsmd.getNonremovedDevices()) {
				try {
					// A WorkerException skips only this device. The disk-safe-updated event still
					// fires for it, and the loop moves on to the next device.
					new VacuumWorker(this.ctx, this.dsmd, device.getUniqueID(), this.vacuumStats).run();
				} catch (WorkerException e) {
					// continue with the next device
				}
				EventFacade.fireDiskSafeUpdated(this.diskSafePointer);
			}
		} finally {
			returnDiskSafe();
		}
	}

	@Override
	public boolean scheduleable() {
		return false;
	}
}
