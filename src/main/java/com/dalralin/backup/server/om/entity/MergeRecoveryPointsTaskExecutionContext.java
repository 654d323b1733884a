/*
 * A persisted task execution context subtype for merge-recovery-points runs that adds no state.
 * Each constructor hands its arguments unchanged to TaskExecutionContext.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.Entity;

@Entity
public class MergeRecoveryPointsTaskExecutionContext extends TaskExecutionContext {
	static final long				serialVersionUID	= 1L;
	/**
	 * These three key strings are only declared here, and no code in this class reads them, so any
	 * code that uses them depends on these exact spellings.
	 */
	public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
	public static final String COMPRESSION_TYPE_KEY = "compressionType";
	public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";

	public MergeRecoveryPointsTaskExecutionContext() {
		super();
	}

	public MergeRecoveryPointsTaskExecutionContext(UUID id) {
		super(id);
	}

	public MergeRecoveryPointsTaskExecutionContext(TaskInstance task, TaskSchedule taskSchedule) {
		super(task, taskSchedule);
	}
}
