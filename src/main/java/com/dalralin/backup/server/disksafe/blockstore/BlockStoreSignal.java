package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Tells a long block store operation to stop; the operation checks it between steps.
 */
public class BlockStoreSignal {

	private volatile boolean stopped = false;
	private volatile String message;

	public void stop(String message) {
		this.message = message;
		this.stopped = true;
	}

	public void checkInterrupt() throws InterruptedException {
		if (stopped) {
			throw new InterruptedException(message);
		}
	}
}
