package com.dalralin.backup.server.om.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a running task to stop or to be killed; the task checks it between steps.
 */
public class TaskSignal {

	private volatile boolean interrupted = false;
	private volatile String message;
	private final Map<String, BlockStoreSignal> extendedSignals = new HashMap<String, BlockStoreSignal>();

	public void checkInterrupt() throws InterruptedException {
		if (hasInterrupt()) {
			throw new InterruptedException(message);
		}
	}

	public boolean hasInterrupt() {
		return interrupted;
	}

	public synchronized void stop(String message) {
		this.message = message;
		this.interrupted = true;
		passOn();
	}

	/**
	 * Interrupts the task as stop does.
	 */
	public void kill(String message) {
		stop(message);
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Adds a signal of the block store that is stopped with this one.
	 */
	public synchronized void addExtendedSignal(String key, BlockStoreSignal signal) {
		extendedSignals.put(key, signal);
		if (hasInterrupt()) {
			signal.stop(message);
		}
	}

	private void passOn() {
		for (BlockStoreSignal signal : extendedSignals.values()) {
			signal.stop(message);
		}
	}
}
