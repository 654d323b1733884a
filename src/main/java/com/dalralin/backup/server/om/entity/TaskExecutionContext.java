/*
 * Persistent record of one run of a task: the TaskInstance and optional TaskSchedule it came from,
 * the agent running it, its TaskState, timestamps for scheduling, start and completion, a running
 * status message, and the result object. The duration methods derive queue and run times from the
 * three timestamps, using the current time for a phase still under way. The state drives the
 * predicates: QUEUED or RUNNING means the run belongs in the scheduler and can be canceled. JOINED
 * inheritance lets subclasses keep their own fields in separate tables joined on the UUID key.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class TaskExecutionContext implements BaseEntity<UUID>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The UUID key is stored as two long columns, and other entities join on these same column
     * names.
     */
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "taskExecutionContextIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "taskExecutionContextIDMost"))})
    protected UUID id;

    @ManyToOne(optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true),
            @JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true)})
    protected Agent agent;

    @ManyToOne(optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "taskScheduleIDLeast", referencedColumnName = "taskScheduleIDLeast", nullable = true),
            @JoinColumn(name = "taskScheduleIDMost", referencedColumnName = "taskScheduleIDMost", nullable = true)})
    protected TaskSchedule taskSchedule;

    @ManyToOne(optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "taskInstanceIDLeast", referencedColumnName = "taskInstanceIDLeast"),
            @JoinColumn(name = "taskInstanceIDMost", referencedColumnName = "taskInstanceIDMost")})
    protected TaskInstance taskInstance;

    @Column
    protected String runningStatusKey;

    /**
     * Parameters for runningStatusKey, held in one column as a serialized ArrayList.
     */
    @Column(nullable = false, length = 32672)
    protected ArrayList<Serializable> runningStatusParameters = new ArrayList<Serializable>();

    @Column
    protected TaskState state;

    @Column
    protected Date scheduledTime;

    @Column
    protected Date executionTime;

    @Column
    protected Date completionTime;

    /**
     * Stores the task class itself, copied from the TaskInstance when the context is built from
     * one.
     */
    @Column
    protected Class<? extends Task> taskClass;

    /**
     * Result of the run, stored as a large object.
     */
    @Lob
    protected Object result;

    public TaskExecutionContext() {
        // Passes null so that a random UUID is assigned.
        this((UUID) null);
    }

    public TaskExecutionContext(UUID id) {
        if (id == null)
            id = UUID.randomUUID();
        this.id = id;
    }

    /**
     * Calls this() first to get a fresh id. taskInstance must be non-null, because its task class
     * is read.
     */
    public TaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
        this();
        this.taskInstance = taskInstance;
        this.taskSchedule = taskSchedule;
        this.taskClass = taskInstance.getTaskClass();
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public TaskSchedule getTaskSchedule() {
        return taskSchedule;
    }

    public void setTaskSchedule(TaskSchedule taskSchedule) {
        this.taskSchedule = taskSchedule;
    }

    public TaskInstance getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstance taskInstance) {
        this.taskInstance = taskInstance;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    // Elapsed time since execution started; uses the current time while still running.
    public long getJobRunTime() {
        // Returns 0 before the run starts and the time since start while it runs. Once done, a
        // start of 10:00:00.000 and a completion of 10:00:05.000 give 5000 milliseconds.
        if (executionTime == null)
            return 0L;
        if (completionTime == null)
            return new Date().getTime() - executionTime.getTime();
        return completionTime.getTime() - executionTime.getTime();
    }

    // Time spent waiting between scheduling and execution; uses the current time while still queued.
    public long getQueuedTime() {
        // Returns 0 if never scheduled and the time since scheduling while still waiting. Once
        // started, it returns the gap from scheduled time to execution time, in milliseconds.
        if (scheduledTime == null)
            return 0L;
        if (executionTime == null)
            return new Date().getTime() - scheduledTime.getTime();
        return executionTime.getTime() - scheduledTime.getTime();
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Null when the run has no schedule; otherwise the schedule's priority.
     */
    public Integer getTaskPriority() {
        if (this.taskSchedule == null)
            return null;
        return this.taskSchedule.getPriority();
    }

    public TaskState getState() {
        return state;
    }

    public boolean isShouldBeInScheduler(){
        // Same test as isCanBeCanceled. Any other state, including null, gives false.
        if( state == TaskState.QUEUED || state == TaskState.RUNNING )
            return true;
        return false;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public Class<? extends Task> getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(Class<? extends Task> taskClass) {
        this.taskClass = taskClass;
    }

    public void setRunningStatus(String key, Serializable... parameters) {
        this.runningStatusKey = key;
        // A new list replaces the old one, so earlier parameters are dropped and a list already
        // handed out by getRunningStatusParameters is left unchanged.
        this.runningStatusParameters = new ArrayList<Serializable>();
        for (Serializable serializable : parameters) {
            this.runningStatusParameters.add(serializable);
        }
    }

    public void setRunningStatusFromList(String key, ArrayList<Serializable> parameters) {
        this.runningStatusKey = key;
        // Keeps the caller's list object rather than a copy, so later changes to that list show up
        // here.
        this.runningStatusParameters = parameters;
    }

    public String getRunningStatusKey() {
        return runningStatusKey;
    }

    public ArrayList<Serializable> getRunningStatusParameters() {
        return runningStatusParameters;
    }

    public boolean isCanBeCanceled(){
        if( this.state == TaskState.QUEUED || this.state == TaskState.RUNNING )
            return true;
        return false;
    }

    /**
     * Gives the same answer as isCanBeCanceled under a get-prefixed name; getRunning likewise
     * mirrors isRunning.
     */
    public boolean getCanBeCanceled(){
        return isCanBeCanceled();
    }

    public boolean isRunning(){
        if( this.state == TaskState.RUNNING )
            return true;
        return false;
    }

    public boolean getRunning(){
        return isRunning();
    }


    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof TaskExecutionContext) {
            // Equal when the ids match, the same field that hashCode uses.
            return this.id.equals(((TaskExecutionContext) o).getId());
        }
        return false;
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
