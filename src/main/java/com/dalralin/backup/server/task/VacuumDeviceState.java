package com.dalralin.backup.server.task;

/**
 * Each label is identical to its constant's name.
 */
public enum VacuumDeviceState {
	TODO("TODO"), STARTED("STARTED"), ERROR("ERROR"), FINISHED("FINISHED");
	public final static VacuumDeviceState[] FinishedStates = { FINISHED, ERROR };
	public final static VacuumDeviceState[] HasDetailsStates = { STARTED, FINISHED, ERROR };

	private String label;

	VacuumDeviceState(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}

	/**
	 * The result is false for null or for any state not listed.
	 */
	public static Boolean isFinished(VacuumDeviceState state) {
		for (VacuumDeviceState x : FinishedStates) {
			if (state == x) {
				return true;
			}
		}
		return false;
	}

	public static Boolean isHasDetails(VacuumDeviceState state) {
		for (VacuumDeviceState x : HasDetailsStates) {
			if (state == x) {
				return true;
			}
		}
		return false;
	}
}
