/*
 * Describes when and how often a task instance runs. The schedule is keyed by a random UUID split
 * over two columns and may point to a TaskInstance, with persist, merge and refresh cascaded to
 * it. It holds a unique name and description, a priority, a FrequencyType and an embedded
 * CrontabEntry. getNextExecutionTime does not simply return the stored value; it recomputes it
 * from the crontab entry on every call. getNOWSchedule builds a ready-made schedule for immediate
 * runs.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

import java.text.ParseException;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class TaskSchedule implements BaseEntity<UUID> {
    private static final long serialVersionUID = 1L;
    /**
     * The UUID is stored as two columns, holding its least and most significant bits.
     */
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "taskScheduleIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "taskScheduleIDMost"))
    })
    protected UUID id;

    /**
     * Saving or merging a schedule also saves or merges a new or changed TaskInstance. Removal is
     * not cascaded.
     */
    @ManyToOne(optional = true, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumns({
            @JoinColumn(name = "taskInstanceIDLeast", referencedColumnName = "taskInstanceIDLeast"),
            @JoinColumn(name = "taskInstanceIDMost", referencedColumnName = "taskInstanceIDMost")
    })
    protected TaskInstance taskInstance;


    /**
     * The name is stored in the column taskScheduleName and must be unique whenever it is set.
     */
    @Column(name = "taskScheduleName", unique = true, nullable = true)
    protected String name;

    /**
     * Descriptions are also unique, so two schedules cannot share the same non-null description.
     */
    @Column(unique = true, nullable = true, length = 32672)
    protected String description;

    @Column
    protected Integer priority = 0;


    @Column
    protected FrequencyType frequencyType = FrequencyType.NOW;

    /**
     * The cron expression column is NOT NULL, so a crontab entry must be set before the schedule
     * is persisted.
     */
    @AttributeOverrides(
            @AttributeOverride(column = @Column(nullable = false, name = "cronExpression"), name = "cronExpression")
    )
    protected CrontabEntry crontabEntry = null;

    @Column
    protected Date nextExecutionTime = null;

    @Column
    protected Date lastExecutionTime = null;

    @Column
    protected Boolean enabled = true;


    public TaskSchedule() {
        this(null);
    }

    public TaskSchedule(UUID id) {
        // A missing id is replaced by a random UUID, so every schedule has its key before it is
        // first saved.
        if (id == null) {
            id = UUID.randomUUID();
        }
        this.id = id;
    }


    /**
     * Creates a schedule with the NOW frequency and its crontab entry.
     *
     * @return the new schedule
     */
    public static TaskSchedule getNOWSchedule() {
        TaskSchedule taskSchedule = new TaskSchedule();
        taskSchedule.setFrequencyType(FrequencyType.NOW);
        try {
            // If the NOW crontab string fails to parse, the exception is dropped and the schedule
            // is returned with a null crontab entry.
            taskSchedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
        } catch (ParseException e) {

        }
        return taskSchedule;
    }

    /**
     * Get the Id for this instance.
     *
     * @return the Id
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Set the Id for this instance.
     *
     * @param id
     */
    public void setId(UUID id) {
        this.id = id;
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }

    /**
     * Get the unique name of the TaskSchedule
     */
    public String getName() {
        return name;
    }

    /**
     * Set the unique name of the TaskSchedule
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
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

    public Date getNextExecutionTime() {
        // For any frequency other than NOW with enabled true, the value comes fresh from
        // crontabEntry.getNextRunTime(). A disabled schedule gives null. Each call overwrites the
        // stored field, so a value given to setNextExecutionTime is lost on the next read.
        if (frequencyType != FrequencyType.NOW) {
            nextExecutionTime = enabled ? crontabEntry.getNextRunTime() : null;
        } else {
            nextExecutionTime = null;
        }
        return nextExecutionTime;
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
