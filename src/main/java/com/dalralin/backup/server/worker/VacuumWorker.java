/*
 * Worker that vacuums one device's data in an open disk safe. run() registers a block-store signal
 * on the task signal, then vacuumDevice opens a vacuum handle and runs passes, each sized from the
 * partition's free space, until no free pages remain or a pass frees nothing. Status messages and
 * per-page stats are reported as it goes. Metadata failures are rethrown as AgentWorkerException,
 * and once the handle is opened it is closed on every exit path.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.VacuumStats;

import mazz.i18n.annotation.I18NMessage;

public class VacuumWorker extends BaseWorker {
	/**
	 * Key is the worker's full class name, a dot, then BlockStoreSignal's full class name.
	 */
	public static final String EXTENDED_SIGNAL_KEY = VacuumWorker.class.getName() + "." + BlockStoreSignal.class.getName();
	
	/** this is the maximum number of pages to vacuum per pass */
	public static final int PAGES_PER_QUERY = 8192;
	/** This is the assumed metadata page size */
	public static final int ASSUMED_PAGE_SIZE = 32 * 1024; // 32k;
	
	@I18NMessage("Failed to vacuum device {0}")
	public static final String FAILED_TO_VACUUM_DEVICE = "Errors.Main.failed-to-vacuum-device";
	@I18NMessage("Block store does not exist! ({0})")
	public static final String BLOCK_STORE_DOES_NOT_EXIST = "Errors.Main.block-store-does-not-exist";
	@I18NMessage("Not enough usable space on partition")
	public static final String NOT_ENOUGH_USABLE_SPACE="Errors.Main.not-enough-usable-space";
	@I18NMessage("Starting vacuum for device {0}")
	public static final String STARTING_VACUUM_FOR_DEVICE = "Errors.Main.starting-vacuum-for-device";
	@I18NMessage("Vacuuming device {0}  ({1})  ({2} / {3})")
	public static final String VACUUMING_DEVICE_PAGE = "Errors.Main.vacuuming-device-page";
	@I18NMessage("Finished vacuuming device {0}")
	public static final String FINISHED_VACUUMING_DEVICE = "Errors.Main.finished-vacuuming-device";
	
	DiskSafeMetaData dsmd;
	BlockStoreSignal bsSignal;
	String deviceUidToVacuum;
	VacuumStats vacuumStats;
	
	public VacuumWorker(TaskExecutionContext ctx,DiskSafeMetaData dsmd, String deviceUidToVacuum, VacuumStats vacuumStats) {
		super(ctx);
		this.bsSignal = new BlockStoreSignal();
		// The same check runs again in run(), so a disk safe closed between construction and run
		// is also refused.
		if(!dsmd.isOpen())
			throw new IllegalArgumentException("VacuumWorker given a closed disk safe");
		this.dsmd = dsmd;
		this.deviceUidToVacuum = deviceUidToVacuum;
		this.vacuumStats = vacuumStats;
	}

	public void run() throws WorkerException, InterruptedException {
		if(!dsmd.isOpen())
			throw new IllegalStateException("VacuumWorker running with a closed disk safe");
		
		// Register the block store signal with the task signal
		if(getTaskSignal() != null)
			getTaskSignal().addExtendedSignal(EXTENDED_SIGNAL_KEY, bsSignal);
		vacuumDevice(deviceUidToVacuum);
	}
	
	/**
	 * Sizes a pass so that half the usable space covers it at 32 KiB per page, capped at 8192.
	 * With 100 MiB usable that is 50 MiB / 32 KiB = 1600 pages; 1 GiB gives 16384, capped to 8192;
	 * under 64 KiB gives 0 and throws.
	 */
	private int pickPagesPerQuery(java.io.File file) throws AgentWorkerException {
		long r = file.getUsableSpace() / 2L / (long) ASSUMED_PAGE_SIZE;
		
		// too much available space
		if(r > Integer.MAX_VALUE)
			return PAGES_PER_QUERY;
		
		if(r == 0L)
			throw new AgentWorkerException(NOT_ENOUGH_USABLE_SPACE);
		
		int v = Math.min((int)r, PAGES_PER_QUERY);
		if(v <= 0)
			v = 1;
		return v;
	}

	/**
	 * Does the actual vacuum operation
	 * @param deviceUid
	 * @throws AgentWorkerException
	 * @throws InterruptedException 
	 */
	private void vacuumDevice(String deviceUid) throws AgentWorkerException, InterruptedException  {
		// The mount point stays empty when the device or its file-system properties are missing;
		// it is only used in the status text.
		String mountPoint = "";
		Device d = dsmd.getDevice(deviceUid);
		if( d != null ) {
			FileSystemProperties fsp = d.getLastFileSystemProperties();
			if( fsp != null )
				mountPoint = fsp.getPrimaryMountPoint();
		}
		
		try {
			ctx.setRunningStatus(STARTING_VACUUM_FOR_DEVICE, deviceUid);

			VacuumHandle vh = dsmd.startVacuum(deviceUid);
			try {
				if(!vh.getFile().exists())
					throw new AgentWorkerException(BLOCK_STORE_DOES_NOT_EXIST, vh.getFile().toString());
				
				checkInterrupt(); // last chance to back out of vacuum
				// The starting free-page count is the total in the progress message, while
				// pageCountC keeps counting across all passes, giving a status like (1200 / 5000).
				long pageCountT = vh.getFreePageCount();
				
				long pageCountC = 0;
				// The free count is read again after each pass, and each new pass is sized from
				// the usable space at that moment.
				while( vh.getFreePageCount() > 0 ) {
					long pageVacuumedThisPass = 0L;
					vh.startVacuum(pickPagesPerQuery(vh.getFile()));
					while(vh.continueVacuum()) {
						checkInterrupt(); // reevaluate to back out of vacuum each tick
						pageCountC++;
						pageVacuumedThisPass++;
						
						vacuumStats.processedPage();
						
						ctx.setRunningStatus(VACUUMING_DEVICE_PAGE, mountPoint,
								deviceUid, pageCountC, pageCountT);
					}
					
					// stop when a pass made no progress
					if(pageVacuumedThisPass == 0)
						break;
				}
				ctx.setRunningStatus(FINISHED_VACUUMING_DEVICE, deviceUid);
				
				// record the disk safe size after the vacuum
				vacuumStats.setBytesAfterVacuum(dsmd.getSizeInBytes());
				
			} finally {
				// Runs even when checkInterrupt throws or the block store file is missing.
				vh.close();
			}
			
		} catch (MetaDataException e) {
			// Only MetaDataException is wrapped here; AgentWorkerException and
			// InterruptedException pass through unchanged.
			throw new AgentWorkerException(e, FAILED_TO_VACUUM_DEVICE, deviceUid);
		}
	}

}
