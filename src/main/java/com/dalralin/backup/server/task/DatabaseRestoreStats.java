/*
 * Holds the counters for one database restore run, tied to a task execution context ID and
 * carrying the recovery point ID, its creation time and a temp files path. The selected, restored,
 * failed and warned counts start at zero. They change through the increment methods or are
 * replaced through setters, and each percentage getter divides one count by the selected count.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.Date;

public class DatabaseRestoreStats implements Serializable {

	static final long serialVersionUID = 1L;
	/**
	 * Set only by the constructors; there is no setter, so the context ID is fixed once the object
	 * exists.
	 */
	protected UUID taskCTXId = null;
	protected Long recoveryPointID = null;
	protected Date recoveryPointCreatedOnTimeStamp;
	protected String tempFilesPath;
	/**
	 * Denominator of every percentage getter below.
	 */
	protected Integer databasesSelected = 0;


	protected Integer databasesRestored = 0;
	protected Integer databasesFailed = 0;
	protected Integer databasesWarned = 0;

	public DatabaseRestoreStats(final UUID taskCTXId) {
		this.taskCTXId = taskCTXId;
	}


	/**
	 * Copies only the ID out of the context, so ctx must be non-null here but is not kept.
	 */
	public DatabaseRestoreStats(final TaskExecutionContext ctx) {		
		this.taskCTXId = ctx.getId();
	}

	public UUID getTaskExecutionContextID() {
		return taskCTXId;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}


	public void setRecoveryPointID(final Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}


	public Date getRecoveryPointCreatedOnTimeStamp() {
		return recoveryPointCreatedOnTimeStamp;
	}


	public void setRecoveryPointCreatedOnTimeStamp(final Date recoveryPointCreatedOnTimeStamp) {
		this.recoveryPointCreatedOnTimeStamp = recoveryPointCreatedOnTimeStamp;
	}

	public String getTempFilesPath() {
		return tempFilesPath;
	}


	public void setTempFilesPath(final String tempFilesPath) {
		this.tempFilesPath = tempFilesPath;
	}


	public Integer getDatabasesSelected() {
		return databasesSelected;
	}


	public void setDatabasesSelected(final Integer databasesSelected) {
		this.databasesSelected = databasesSelected;
	}

	public Integer getDatabasesRestored() {
		return databasesRestored;
	}


	public void setDatabasesRestored(final Integer databasesRestored) {
		this.databasesRestored = databasesRestored;
	}

	/**
	 * Unboxes, adds one and reboxes; a null count set through the setter would make this throw
	 * NullPointerException.
	 */
	public void incrementDatabasesRestored() {
		databasesRestored++;
	}
	/**
	 * Uses double division, so it does not throw when nothing is selected: 3 restored of 4
	 * selected gives 0.75 * 100 = 75.0. With 0 selected the result is NaN for a zero count and
	 * Infinity for a non-zero count.
	 */
	public Double getRestoredPercentage() {
		return databasesRestored.doubleValue()/databasesSelected.doubleValue() * 100;
	}


	public Integer getDatabasesFailed() {
		return databasesFailed;
	}

	public void incrementDatabasesFailed() {
		databasesFailed++;
	}
	
	public void setDatabasesFailed(final Integer databasesFailed) {
		this.databasesFailed = databasesFailed;
	}


	/**
	 * Same formula as the restored percentage: 1 failed of 4 selected gives 25.0.
	 */
	public Double getFailedPercentage() {
		return databasesFailed.doubleValue()/databasesSelected.doubleValue() * 100;
	}

	public void incrementDatabasesWarned() {
		databasesWarned++;
	}
	
	public Integer getDatabasesWarned() {
		return databasesWarned;
	}


	public void setDatabasesWarned(final Integer databasesWarned) {
		this.databasesWarned = databasesWarned;
	}

	/**
	 * Same formula again; warned databases are counted apart from restored and failed ones, so the
	 * three percentages need not add to 100.
	 */
	public Double getWarnedPercentage() {
		return databasesWarned.doubleValue()/databasesSelected.doubleValue() * 100;
	}



	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof DataProtectionPolicyDeviceStats))
			return false;
		if (((DataProtectionPolicyDeviceStats)obj).getTaskExecutionContextID() == this.getTaskExecutionContextID())
			return true;
		return false;
	}
}
