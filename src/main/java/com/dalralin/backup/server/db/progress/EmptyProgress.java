package com.dalralin.backup.server.db.progress;

import com.dalralin.backup.server.db.Progress;

/**
 * EmptyProgress is used when no progress callback should be executed. This implementation can be used to avoid checking
 * for null values.
 *
 */
public class EmptyProgress extends Progress {

	public EmptyProgress(final String label, final int total) {
		super(label, total);
	}

	public EmptyProgress(final String label) {
		super(label);
	}

	/**
	 * All callbacks do nothing, so restore code can call them unconditionally instead of checking
	 * progress for null.
	 */
	@Override
	public void onUpdate(final String message, final int status) {
	}

	@Override
	public void onFinish(final String message) {
	}

	@Override
	public void onStart(final String message) {
	}

}
