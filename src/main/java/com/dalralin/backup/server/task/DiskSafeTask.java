/*
 * An agent task that also supplies a DiskSafePointer.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.pojo.DiskSafePointer;

public interface DiskSafeTask extends AgentTask {
	public DiskSafePointer getDiskSafePointer();
}
