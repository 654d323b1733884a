/*
 * Serializable class that has no members other than its serial version ID.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;

public class MergeRecoveryPointsStats implements Serializable {
	static final long serialVersionUID = 1L;

}
