/*
 * Interface holding only string constants. Its four key names cover an in-process merged recovery
 * point, its state, its stats, and recovery point IDs.
 */
package com.dalralin.backup.server.om.pojo;

public interface MergeTaskConstants
{
  public static final String RECOVERY_POINT_IN_PROCESS = "mergedRecoveryPointInProcess";
  public static final String RECOVERY_POINT_STATE_IN_PROCESS = "mergedRecoveryPointStateInProcess";
  public static final String RECOVERY_POINT_STATS_IN_PROCESS = "mergedRecoveryPointStatsInProcess";
  public static final String RECOVERY_POINT_IDS_KEY = "recoveryPointIDs";
}
