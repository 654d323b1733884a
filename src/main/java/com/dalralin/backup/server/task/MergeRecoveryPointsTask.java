/*
 * Merges the recovery points named in the task instance data. setUp reads the IDs, sorts them and
 * saves them to the context. run then opens the disk safe, records its encryption type,
 * compression type and compression level in the context data, and passes the sorted IDs to
 * doMerge. The disk safe is returned afterwards. The final task state is ERROR when alert is set
 * and FINISHED otherwise.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeRecoveryPointsTask extends BaseMergeTask {
	static final long serialVersionUID = 1L;
	protected List<Long> recoveryPointIDs;

	protected TaskAlert alert = null;
	
	public MergeRecoveryPointsTask(TaskExecutionContext taskExecutionContext) {
		super(taskExecutionContext);
	}
	
	@Override
	public boolean scheduleable() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setUp() {
		super.setUp();
		recoveryPointIDs = (List<Long>) TaskFacade.getTaskInstanceDataValue(diskSafeTaskInstance, "recoveryPointIDs");
		// Sorts in place into ascending order, so doMerge and the stored context data both see the
		// IDs in ascending order.
		Collections.sort(recoveryPointIDs);
		setContextData("recoveryPointIDs", recoveryPointIDs.toArray(new Long[] {}));
		saveTaskExecutionContext();
	}

	@Override
	public void run() throws InterruptedException {
		setUp();
		try {
			mergeRecoveryPoints();
		} finally {
			// Runs in finally, so the running status is cleared and a final state is set even
			// after an interrupt or exception.
			this.ctx.setRunningStatus(null);
			this.ctx.setState(alert == null ? TaskState.FINISHED : TaskState.ERROR);
		}
	}

	protected void mergeRecoveryPoints() throws InterruptedException {
		// Stores a list copy under the same key that setUp filled with an array.
		setContextData("recoveryPointIDs", new ArrayList<Long>(recoveryPointIDs));
		checkInterrupt();
		// When opening fails, no merge happens, and run still sets FINISHED or ERROR from alert.
		if (!openDiskSafe()) {
			return;
		}
		try {
			EncryptionType encType = dsmd.getEncryptionType();
			CompressionType compType = dsmd.getCompType();
			Integer compLevel = dsmd.getCompLevel();

			Map<String, Serializable> splitSerializableData = new HashMap<String, Serializable>();
			splitSerializableData.put("encryptionType", encType);
			splitSerializableData.put("compressionType", compType);
			splitSerializableData.put("compressionLevel", compLevel);
			setContextData(splitSerializableData);
			saveTaskExecutionContext();
			doMerge(recoveryPointIDs);
		} finally {
			// Pairs with the successful openDiskSafe call, so the disk safe is returned even if
			// doMerge throws.
			returnDiskSafe();
		}
	}
}
