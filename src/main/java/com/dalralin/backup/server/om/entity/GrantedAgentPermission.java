/*
 * Permission kinds a group can hold on an agent, collected in GroupAgentPermission.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

public enum GrantedAgentPermission implements Serializable {
	FULL,
	DISK_SAFE,
	POLICY,
	RESTORE,
	BROWSE,
	USERS,
	TASK_HISTORY,
	AGENT,

}
