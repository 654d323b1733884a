/*
 * Adds four public string key constants to the execution context and nothing else; each
 * constructor passes straight to the matching one in TaskExecutionContext, which also sets the id.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.uuid.UUID;

public class VacuumTaskExecutionContext extends TaskExecutionContext {
	static final long serialVersionUID = 1L;

	public VacuumTaskExecutionContext() {
		super();
	}

	public VacuumTaskExecutionContext(UUID uuid) {
		super(uuid);
	}

	public VacuumTaskExecutionContext(TaskInstance taskInstance,
			TaskSchedule taskSchedule) {
		super(taskInstance, taskSchedule);
	}

	public static final String VACUUM_STATS_KEY = "vacuumStats";
	public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
	public static final String COMPRESSION_TYPE_KEY = "compressionType";
	public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";
}
