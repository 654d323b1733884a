/*
 * Per-device states, each with a display label, plus fixed groups of states and lookup methods
 * that test membership in a group.
 */
package com.dalralin.backup.server.task;

public enum DataProtectionPolicyDeviceState {
	/**
	 * Labels mostly match the names but not always: TRANSFER_ENDED shows as "TRANSFER ENDED",
	 * DISABLED_IN_DISK_SAFE as "DISABLED", and EXPECTED_AND_NOT_FOUND as "NOT FOUND".
	 */
	TODO("TODO"), STARTED("STARTED"), SNAPSHOT("SNAPSHOT"), EXCLUDES("EXCLUDES"), TRANSFER("TRANSFER"), TRANSFER_ENDED(
			"TRANSFER ENDED"), ERROR("ERROR"), FINISHED("FINISHED"), DISABLED_IN_DISK_SAFE("DISABLED"), EXPECTED_AND_NOT_FOUND(
			"NOT FOUND"), NOT_MOUNTED("NOT MOUNTED");

	
	private DataProtectionPolicyDeviceState(String label){
		this.label=label;
	}
	
	public String getLabel(){
		return label;
	}
	private String label;
	/**
	 * EndedStates and UnfinishedStates together cover all eleven values, each exactly once. A new
	 * value must go in one of them for isEnded and isUnfinished to stay complementary.
	 */
	public static final DataProtectionPolicyDeviceState[] EndedStates = new DataProtectionPolicyDeviceState[] {
			FINISHED, ERROR, DISABLED_IN_DISK_SAFE, EXPECTED_AND_NOT_FOUND, NOT_MOUNTED };

	/**
	 * TRANSFER_ENDED counts as unfinished despite its name.
	 */
	public static final DataProtectionPolicyDeviceState[] UnfinishedStates = new DataProtectionPolicyDeviceState[] {
		TODO, STARTED, SNAPSHOT, EXCLUDES, TRANSFER, TRANSFER_ENDED};

	/**
	 * Every value except DISABLED_IN_DISK_SAFE and NOT_MOUNTED.
	 */
	public static final DataProtectionPolicyDeviceState[] ScheduledStates = new DataProtectionPolicyDeviceState[] {
		TODO, STARTED, SNAPSHOT, EXCLUDES, TRANSFER, TRANSFER_ENDED, ERROR, FINISHED, EXPECTED_AND_NOT_FOUND};
	
	/**
	 * Both entries are also ended states; NOT_MOUNTED and DISABLED_IN_DISK_SAFE end without
	 * counting as failed.
	 */
	public static final DataProtectionPolicyDeviceState[] FailedStates = new DataProtectionPolicyDeviceState[] {
		ERROR, EXPECTED_AND_NOT_FOUND};
	
	public static final DataProtectionPolicyDeviceState[] HasDetailsStates = new DataProtectionPolicyDeviceState[] {
		STARTED, SNAPSHOT, EXCLUDES, TRANSFER, TRANSFER_ENDED, FINISHED, ERROR};

	/**
	 * Linear scan using identity comparison. A null state matches nothing and yields false, so
	 * these methods never return null.
	 */
	public static Boolean isEnded(DataProtectionPolicyDeviceState state) {
		for (DataProtectionPolicyDeviceState dps : EndedStates) {
			if (state == dps)
				return true;
		}
		return false;
	}

	public static Boolean isHasDetails(DataProtectionPolicyDeviceState state) {
		for (DataProtectionPolicyDeviceState dps : HasDetailsStates) {
			if (state == dps)
				return true;
		}
		return false;
	}
	public static Boolean isUnfinished(DataProtectionPolicyDeviceState state){
		for (DataProtectionPolicyDeviceState dps : UnfinishedStates) {
			if (state == dps)
				return true;
		}
		return false;
	}
	public static Boolean isScheduled(DataProtectionPolicyDeviceState state){
		for (DataProtectionPolicyDeviceState dps : ScheduledStates) {
			if (state == dps)
				return true;
		}
		return false;
	}
	public static Boolean isFailed(DataProtectionPolicyDeviceState state){
		for (DataProtectionPolicyDeviceState dps : FailedStates) {
			if (state == dps)
				return true;
		}
		return false;
	}
}
