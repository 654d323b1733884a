/*
 * Builds a serializable snapshot of one data protection policy task. The constructor takes the
 * agent, disk safe pointer, name, description and ID from the task instance. It takes timing,
 * schedule ID, crontab entry and the enabled state from the task's primary schedule, which it gets
 * through TaskFacade. It reads retention settings, edit history and option flags from the policy
 * spec stored in the task's data. The remaining methods are plain accessors, and equality and
 * hashing use only the task instance ID.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;

import java.io.Serializable;
import java.util.Date;

public class DPPInfo implements Serializable {
	static final long serialVersionUID = 1L;

	protected Agent agent;
	protected DiskSafePointer pointer;
	protected String name; // Task name
	protected String description; // Task description

	/**
	 * Rotation type and recoveryPointLimit together set how recovery points are kept; both are
	 * copied unchanged from the policy spec.
	 */
	protected DataProtectionPolicySpec.RecoveryPointRotationType rotationType;
	protected Integer recoveryPointLimit;
	protected Boolean enabled;
	protected Boolean forceMD5;
	protected Boolean skipAllVSSWriters;
	protected Boolean excludeKnownDiskSafes;
	/**
	 * The crontab entry, both execution times, taskScheduleID, frequencyType and enabled come only
	 * from the primary schedule, so all of them stay null when the task has no schedule.
	 */
	protected CrontabEntry crontabEntry;
	protected User lastEditedBy;
	protected Date lastEditedOn;
	protected Date lastExecutionTime;
	protected Date nextExecutionTime;
	protected UUID taskInstanceID;
	protected UUID taskScheduleID;

	protected FrequencyType frequencyType;

	/**
	 * Leaves every field null; callers fill the object through the setters.
	 */
	public DPPInfo() {

	}

	public DPPInfo(TaskInstance task) {
		// The class comparison is exact, so a task whose class is a subclass of
		// DataProtectionPolicyTask is rejected too.
		if (!task.getTaskClass().equals(DataProtectionPolicyTask.class)) {
			throw new IllegalArgumentException("TaskInstance must be for a DataProtectionPolicyTask");
		}
		// Besides the class check, the instance itself must be a DiskSafeTaskInstance, or this
		// cast throws ClassCastException.
		DiskSafeTaskInstance dst = (DiskSafeTaskInstance) task;

		this.agent = dst.getAgent();
		this.pointer = dst.getDiskSafePointer();
		this.name = dst.getName();
		this.description = dst.getDescription();
		this.taskInstanceID = dst.getId();

		// When this returns null the constructor skips the schedule block and still reads the spec
		// below.
		TaskSchedule schedule = TaskFacade.getPrimaryTaskSchedule(dst);
		if (schedule != null) {
			this.nextExecutionTime = schedule.getNextExecutionTime();
			this.lastExecutionTime = schedule.getLastExecutionTime();
			this.frequencyType = schedule.getFrequencyType();
			this.taskScheduleID = schedule.getId();
			this.crontabEntry = schedule.getCrontabEntry();
			// Enabled only if both the task and its schedule are enabled: a task enabled with a
			// disabled schedule yields false.
			this.enabled = dst.getEnabled() && schedule.getEnabled();
		}

		// The spec is read from the task's stored data under this fixed key and cast, so the
		// stored value must be a DataProtectionPolicySpec.
		DataProtectionPolicySpec spec = (DataProtectionPolicySpec) TaskFacade.getTaskInstanceDataValue(dst,
				"dataProtectionPolicySpec");

		this.rotationType = spec.getRecoveryPointRotationType();
		this.recoveryPointLimit = spec.getRecoveryPointLimit();
		this.lastEditedBy = spec.getLastEditedBy();
		this.lastEditedOn = spec.getLastEdited();
		this.forceMD5 = spec.getForceMD5();
		this.skipAllVSSWriters = spec.getSkipAllVSSWriters();
		this.excludeKnownDiskSafes = spec.getExcludeKnownDiskSafes();
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean isEnabled) {
		this.enabled = isEnabled;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public DiskSafePointer getPointer() {
		return pointer;
	}

	public void setPointer(DiskSafePointer pointer) {
		this.pointer = pointer;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DataProtectionPolicySpec.RecoveryPointRotationType getRotationType() {
		return rotationType;
	}

	public void setRotationType(DataProtectionPolicySpec.RecoveryPointRotationType rotationType) {
		this.rotationType = rotationType;
	}

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}

	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}

	public User getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(User lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}

	public Date getLastEditedOn() {
		return lastEditedOn;
	}

	public void setLastEditedOn(Date lastEditedOn) {
		this.lastEditedOn = lastEditedOn;
	}

	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}

	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	public Date getNextExecutionTime() {
		return nextExecutionTime;
	}

	public void setNextExecutionTime(Date nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	public UUID getTaskInstanceID() {
		return taskInstanceID;
	}

	public void setTaskInstanceID(UUID taskInstanceID) {
		this.taskInstanceID = taskInstanceID;
	}

	public UUID getTaskScheduleID() {
		return taskScheduleID;
	}

	public void setTaskScheduleID(UUID taskScheduleID) {
		this.taskScheduleID = taskScheduleID;
	}

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

	public CrontabEntry getCrontabEntry() {
		return crontabEntry;
	}

	public void setCrontabEntry(CrontabEntry crontabEntry) {
		this.crontabEntry = crontabEntry;
	}

	/**
	 * Two DPPInfo objects are equal when their task instance IDs match, whatever their other
	 * fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DPPInfo)) {
			return false;
		}
		return this.taskInstanceID.equals(((DPPInfo) obj).getTaskInstanceID());
	}

	@Override
	public int hashCode() {
		// Agrees with equals by hashing only the task instance ID, and gives 0 when that ID is
		// null.
		return taskInstanceID == null ? 0 : taskInstanceID.hashCode();
	}
}
