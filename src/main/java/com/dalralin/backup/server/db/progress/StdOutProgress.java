/*
 * Reports progress by printing one line per start, update and finish event to standard output,
 * using the label given at construction for start and finish.
 */
package com.dalralin.backup.server.db.progress;

import com.dalralin.backup.server.db.Progress;

/**
 * Used to receive status updates from a common object or process.
 *
 */
public class StdOutProgress extends Progress {

	public StdOutProgress(final String label, final int total) {
		super(label, total);
	}

	public StdOutProgress(final String label) {
		super(label);
	}

	@Override
	public void onUpdate(final String message, final int status) {
		// The status number is ignored; only the message is printed.
		System.out.println("Updated: " + message);
	}

	@Override
	public void onFinish(final String message) {
		System.out.println("Finished: " + this.getLabel());
	}

	@Override
	public void onStart(final String message) {
		System.out.println("Starting: " + this.getLabel());
	}

}
