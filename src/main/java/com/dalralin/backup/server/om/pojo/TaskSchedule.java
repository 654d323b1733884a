/*
 * Describes when a task instance runs: a name, priority (default 0), frequency type (default NOW),
 * crontab entry and enabled flag (default true). getNextExecutionTime does not just return the
 * stored field but recomputes it on each call from the frequency, the enabled flag and the crontab
 * entry. getNOWSchedule builds a ready-made NOW schedule.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

import java.text.ParseException;
import java.util.Date;

public class TaskSchedule implements
		IPOJO<com.dalralin.backup.server.om.entity.TaskSchedule, UUID, UUID> {

	private static final long serialVersionUID = 1L;

	public TaskSchedule() {
		this((UUID) null);
	}

	/**
	 * A null id is replaced by a random one, so the no-argument constructor also yields an id.
	 */
	public TaskSchedule(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	protected UUID id;
	protected TaskInstance taskInstance;
	protected String name;
	protected String description;
	protected Integer priority = 0;
	protected FrequencyType frequencyType = FrequencyType.NOW;
	protected CrontabEntry crontabEntry = null;
	protected Date nextExecutionTime = null;
	protected Date lastExecutionTime = null;
	protected Boolean enabled = true;

	/**
	 * If the crontab string fails to parse, the exception is dropped and crontabEntry stays null.
	 */
	public static TaskSchedule getNOWSchedule() {
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.NOW);
		try {
			schedule.setCrontabEntry(new CrontabEntry(FrequencyType
					.getNOWCrontabString()));
		} catch (ParseException e) {
		}
		return schedule;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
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

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public CrontabEntry getCrontabEntry() {
		return crontabEntry;
	}

	public void setCrontabEntry(CrontabEntry crontabEntry) {
		this.crontabEntry = crontabEntry;
	}

	/**
	 * NOW schedules and disabled schedules give null; otherwise the crontab entry's next run time
	 * is used. The result overwrites the stored field, so a value from setNextExecutionTime is
	 * replaced on the next read. For a non-NOW type, enabled and crontabEntry must be non-null.
	 */
	public Date getNextExecutionTime() {
		if (frequencyType != FrequencyType.NOW) {
			nextExecutionTime = (enabled) ? crontabEntry.getNextRunTime()
					: null;
		} else {
			nextExecutionTime = null;
		}
		return this.nextExecutionTime;
	}

	public void setNextExecutionTime(Date nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}

	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

}
