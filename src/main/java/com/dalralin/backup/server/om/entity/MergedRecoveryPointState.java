/*
 * Lifecycle states of a merged recovery point, with two fixed groupings that are queried by
 * membership tests.
 */
package com.dalralin.backup.server.om.entity;

public enum MergedRecoveryPointState {
	TODO("TODO"), STARTED("STARTED"), ERROR("ERROR"), FINISHED("FINISHED");
	public static final MergedRecoveryPointState[]	HasDetailsStates	= new MergedRecoveryPointState[] { STARTED, FINISHED, ERROR };
	public static final MergedRecoveryPointState[]	FinishedStates		= new MergedRecoveryPointState[] { FINISHED, ERROR };
	private String									label;
	
	private MergedRecoveryPointState(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return this.label;
	}

	public static Boolean isHasDetails(MergedRecoveryPointState state) {
		for (MergedRecoveryPointState state1 : HasDetailsStates) {
			if (state == state1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same scan over FinishedStates, so only FINISHED and ERROR count as finished, and an
	 * ERROR state is final too.
	 */
	public static Boolean isFinished(MergedRecoveryPointState state) {
		for (MergedRecoveryPointState state1 : FinishedStates) {
			if (state == state1) {
				return true;
			}
		}
		return false;
	}
}
