/*
 * Holds the state of one run of a task: the schedule and task instance it came from, the agent,
 * three timestamps, a status key with parameters, the result and a TaskState. The timestamps feed
 * getJobRunTime and getQueuedTime, which measure up to the current clock while the later timestamp
 * is still null. The transient members (task, signal, verbose status and the running data map) are
 * skipped by Java serialization, so a deserialized copy holds only the other fields. Identity
 * rests on the UUID alone: equals and hashCode look only at id.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class TaskExecutionContext implements
		IPOJO<com.dalralin.backup.server.om.entity.TaskExecutionContext, UUID, UUID> {

	private static final long serialVersionUID = 1L;

	public TaskExecutionContext() {
		this(null);
	}

	/**
	 * A null uuid is replaced by a random one, so every constructor leaves the context with an id;
	 * the no-argument constructor also takes this path. The running data map starts as an empty
	 * Hashtable, which rejects null keys and values.
	 */
	public TaskExecutionContext(UUID uuid) {
		if (uuid == null) {
			uuid = UUID.randomUUID();
		}
		id = uuid;
		runningTaskData = new Hashtable<String, Serializable>();
	}

	/*
	 * Transient non persisted members
	 */
	protected transient Task task;
	protected transient TaskSignal taskSignal;
	protected transient String verboseRunningStatusKey = null;
	/**
	 * Java serialization does not run field initializers on deserialization, so after a round trip
	 * this list and runningTaskData are null.
	 */
	protected transient ArrayList<Serializable> verboseRunningStatusParameters = new ArrayList<Serializable>();
	protected transient Map<String, Serializable> runningTaskData = null;
	
	protected UUID id;
	protected Agent agent;
	protected TaskSchedule taskSchedule;
	protected TaskInstance taskInstance;
	protected Date scheduledTime;
	protected Date executionTime;
	protected Date completionTime;
	protected Class<? extends Task> taskClass;
	protected String runningStatusKey;
	protected ArrayList<Serializable> runningStatusParameters = new ArrayList<Serializable>();
	protected Object result;
	protected TaskState state;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public TaskSignal getTaskSignal() {
		return taskSignal;
	}

	public void setTaskSignal(TaskSignal taskSignal) {
		this.taskSignal = taskSignal;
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

	/**
	 * Milliseconds between start and completion, zero before start, and time elapsed so far while
	 * completionTime is null. For example, execution at 10:00:00 and completion at 10:00:05 give
	 * 5000.
	 */
	public long getJobRunTime() {
		if( executionTime == null ){
			return 0;
		}
		
		if( completionTime == null ){
			return ( new Date().getTime() - executionTime.getTime() );
		}
		
		return ( completionTime.getTime() - executionTime.getTime() );
	}
	/**
	 * Milliseconds the run waited between scheduling and start, with the same rules: zero when not
	 * scheduled, and up to now while executionTime is null.
	 */
	public long getQueuedTime() {
		if( scheduledTime == null ){
			return 0;
		}
		
		if( executionTime == null ){
			return ( new Date().getTime() - scheduledTime.getTime() );
		}
		
		return ( executionTime.getTime() - scheduledTime.getTime() );
	}
	
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Null when there is no schedule; otherwise the schedule's priority, which defaults to 0
	 * there.
	 */
	public Integer getTaskPriority() {
		if (taskSchedule == null)
			return null;
		return taskSchedule.getPriority();
	}

	public TaskState getState() {
		return state;
	}

	/**
	 * True only for QUEUED or RUNNING, the same test isCanBeCanceled uses.
	 */
	public boolean isShouldBeInScheduler(){
		return (state == TaskState.QUEUED || state == TaskState.RUNNING);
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

	/**
	 * Replaces the parameter list with a new one holding the given values in order; with no values
	 * it becomes empty, not null.
	 */
	public void setRunningStatus(String key, Serializable... parameters) {
		this.runningStatusKey = key;
		runningStatusParameters = new ArrayList<Serializable>();
		for (Serializable parameter : parameters) {
			runningStatusParameters.add(parameter);
		}
	}

	/**
	 * Stores the caller's list itself rather than a copy, so later changes the caller makes show
	 * through here.
	 */
	public void setRunningStatusFromList(String key,
			ArrayList<Serializable> parameters) {
		this.runningStatusKey = key;
		this.runningStatusParameters = parameters;
	}

	public void setVerboseRunningStatus(String key, Serializable... parameters) {
		this.verboseRunningStatusKey = key;
		verboseRunningStatusParameters = new ArrayList<Serializable>();
		for (Serializable parameter : parameters) {
			verboseRunningStatusParameters.add(parameter);
		}
	}

	/**
	 * Sets the parameters to null rather than to an empty list, so
	 * getVerboseRunningStatusParameters returns null after this call.
	 */
	public void clearVerboseRunningStatus() {
		this.verboseRunningStatusKey = null;
		this.verboseRunningStatusParameters = null;
	}

	public void setVerboseRunningStatusFromList(String key,
			ArrayList<Serializable> parameters) {
		this.verboseRunningStatusKey = key;
		this.verboseRunningStatusParameters = parameters;
	}

	public String getRunningStatusKey() {
		return runningStatusKey;
	}

	public ArrayList<Serializable> getRunningStatusParameters() {
		return runningStatusParameters;
	}

	public String getVerboseRunningStatusKey() {
		return verboseRunningStatusKey;
	}

	public ArrayList<Serializable> getVerboseRunningStatusParameters() {
		return verboseRunningStatusParameters;
	}

	public boolean isCanBeCanceled() {
		if( state == TaskState.QUEUED || state == TaskState.RUNNING ){
			return true;
		}
		return false;
	}
	/**
	 * Returns the same value as isCanBeCanceled under a get-prefixed name; getRunning does the
	 * same for isRunning.
	 */
	public boolean getCanBeCanceled(){
		return isCanBeCanceled();
	}
	
	public boolean isRunning() {
		if( state == TaskState.RUNNING ){
			return true;
		}
		return false;
	}
	public boolean getRunning(){
		return isRunning();
	}

	public void setRunningTaskData(Map<String, Serializable> runningTaskData) {
		this.runningTaskData = runningTaskData;
	}

	public Map<String, Serializable> getRunningTaskData() {
		return this.runningTaskData;
	}
	
	/**
	 * Compares only ids, so contexts with the same UUID are equal whatever their state, and a
	 * subclass instance can equal a base instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if( obj == null  ){
			return false;
		}
		if( !(obj instanceof TaskExecutionContext) ){
			return false;
		}
		TaskExecutionContext otherTaskExecutionContext = (TaskExecutionContext)obj;
		return id.equals( otherTaskExecutionContext.getId() );
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * this() supplies a random id and a fresh data map first; the task class is then copied from
	 * taskInstance, which must be non-null.
	 */
	public TaskExecutionContext(TaskInstance taskInstance,
			TaskSchedule taskSchedule) {
		this();
		this.taskInstance = taskInstance;
		this.taskSchedule = taskSchedule;
		this.taskClass = taskInstance.getTaskClass();
	}


}
