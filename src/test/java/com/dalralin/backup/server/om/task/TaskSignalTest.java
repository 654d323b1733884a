/*
 * Checks that stopping a TaskSignal reaches a BlockStoreSignal registered under a name:
 * checkInterrupt passes before the stop and afterwards throws InterruptedException carrying the
 * stop reason.
 */
package com.dalralin.backup.server.om.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;

import org.junit.Test;

public class TaskSignalTest {

	@Test
	public void stopReachesTheBlockStore() throws Exception {
		TaskSignal signal = new TaskSignal();
		BlockStoreSignal blockStore = new BlockStoreSignal();
		signal.addExtendedSignal("vacuum", blockStore);
		blockStore.checkInterrupt();
		signal.stop("Task Canceled");
		try {
			blockStore.checkInterrupt();
			fail();
		} catch (InterruptedException e) {
			assertEquals("Task Canceled", e.getMessage());
		}
	}
}
