/*
 * Schedules and runs server tasks. A background thread wakes about every ten seconds and finds
 * enabled schedules whose next run time has come due. For each one it records a
 * TaskExecutionContext, then either hands it to a task manager or builds the Task by reflection
 * and runs it. Each task runs in one of three thread pools chosen by its class: restore, disk safe
 * or generic. State lives in static maps and pools shared by the singleton. Call getInstance and
 * then start, which first closes out contexts left RUNNING or QUEUED by an earlier process, before
 * any scanning begins.
 */
package com.dalralin.backup.server.task.scheduler;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.AgentTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.BareMetalRestoreTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.task.manager.DiskSafeTaskManager;
import com.dalralin.backup.server.task.manager.TaskManager;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class TaskScheduler {
    private static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);

    /**
     * Signature of the constructor that activateTask requires on every task class: a public
     * constructor taking only a TaskExecutionContext.
     */
    private static Class<?>[] constructorParams = new Class<?>[]{TaskExecutionContext.class};

    private static int DEFAULT_RESTORE_THREAD_COUNT = 4;
    private static int DEFAULT_DISKSAFE_THREAD_COUNT = 4;
    private static int DEFAULT_THREAD_COUNT_GENERIC_TASKS = 20;
    /**
     * Target length of one scheduler cycle, scan time included.
     */
    private static int DEFAULT_SLEEP_IN_MILLIS = 10 * 1000;

    /**
     * Task classes listed here are queued through their manager rather than activated directly,
     * and the same manager is used for cancelling and completing them.
     */
    private static final Map<Class<? extends Task>, TaskManager> taskManagers = new HashMap<Class<? extends Task>, TaskManager>();
    /**
     * Maps task classes to a dedicated pool. Classes with no entry run in the generic pool, so a
     * new task class needs an entry here to get its own thread limit.
     */
    private static final Map<Class<? extends Task>, TaskExecutionPool> taskPoolMap = new HashMap<Class<? extends Task>, TaskExecutionPool>();
    /**
     * Every pool that lookups, cancellation and shutdown search. A context is found by scanning
     * all of them, and the HashSet gives no fixed order.
     */
    private static final Set<TaskExecutionPool> taskPools = new HashSet<TaskExecutionPool>();

    /**
     * Pools are built at class load with the default sizes. The constructor's call to
     * setThreadCounts may resize them later from server properties.
     */
    private static TaskExecutionPool genericTaskExecutionPool = TaskExecutionPool
            .createPool(DEFAULT_THREAD_COUNT_GENERIC_TASKS);

    private static TaskExecutionPool diskSafeTaskPool = TaskExecutionPool.createPool(DEFAULT_DISKSAFE_THREAD_COUNT);

    private static TaskExecutionPool restoreTaskExecutionPool = TaskExecutionPool
            .createPool(DEFAULT_RESTORE_THREAD_COUNT);

    static {
        taskManagers.put(DataProtectionPolicyTask.class, DiskSafeTaskManager.getInstance());
        taskManagers.put(MergeRecoveryPointsTask.class, DiskSafeTaskManager.getInstance());
        taskManagers.put(FileRestoreTask.class, DiskSafeTaskManager.getInstance());
        taskManagers.put(VacuumTask.class, DiskSafeTaskManager.getInstance());
        taskManagers.put(BareMetalRestoreTask.class, DiskSafeTaskManager.getInstance());
        taskPools.add(genericTaskExecutionPool);
        taskPools.add(diskSafeTaskPool);
        taskPools.add(restoreTaskExecutionPool);

        // A class may have both a manager and a pool: FileRestoreTask and BareMetalRestoreTask are
        // queued by the disk-safe manager but, once activated, run in the restore pool.
        // DatabaseRestoreTask has no manager, so it is activated as soon as it is queued.
        taskPoolMap.put(BareMetalRestoreTask.class, restoreTaskExecutionPool);
        taskPoolMap.put(FileRestoreTask.class, restoreTaskExecutionPool);
        taskPoolMap.put(DatabaseRestoreTask.class, restoreTaskExecutionPool);
        taskPoolMap.put(DataProtectionPolicyTask.class, diskSafeTaskPool);
        taskPoolMap.put(MergeRecoveryPointsTask.class, diskSafeTaskPool);
        taskPoolMap.put(VacuumTask.class, diskSafeTaskPool);
    }

    private static TaskSchedulerThread schedulerThread = null;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot both build one
     * and apply thread counts twice.
     */
    public static synchronized TaskScheduler getInstance() {
        if (singleton == null) {
            singleton = new TaskScheduler();
        }
        return singleton;
    }

    private TaskScheduler() {
        setThreadCounts();
    }

    private static TaskScheduler singleton = null;

    public TaskExecutionPool getGenericTaskExecutionPool() {
        return genericTaskExecutionPool;
    }

    public TaskExecutionPool getPolicyTaskExecutionPool() {
        return diskSafeTaskPool;
    }

    public TaskExecutionPool getRestoreTaskExecutionPool() {
        return restoreTaskExecutionPool;
    }

    /**
     * A second call returns at once because the thread already exists. Cleanup runs before the
     * thread starts, so stale contexts are closed before new scans can create fresh ones for the
     * same tasks.
     */
    public synchronized void start() {
        if (schedulerThread != null) {
            return;
        }
        cleanupUnfinishedTasks();
        cleanupBrokenTasks();
        schedulerThread = new TaskSchedulerThread(this);
        schedulerThread.start();
    }

    /**
     * Stops scanning first so that no new work reaches the pools. Then each pool is interrupted
     * and given up to 15 seconds, so shutdown can take up to 45 seconds in all.
     */
    public synchronized void shutdown() {
        schedulerThread.shutdownSchedulerThread();
        for (TaskExecutionPool pool : taskPools) {
            pool.shutdownNow();
            try {
                pool.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns the running Task from the first pool that knows this context, or null if no pool
     * holds it.
     */
    public Task getTask(TaskExecutionContext taskExecutionContext) {
        Task task = null;
        for (TaskExecutionPool pool : taskPools) {
            task = pool.getTask(taskExecutionContext);
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    public TaskExecutionPool getTaskExecutionPool(TaskExecutionContext taskExecutionContext) {
        for (TaskExecutionPool pool : taskPools) {
            if (pool.contains(taskExecutionContext)) {
                return pool;
            }
        }
        return null;
    }

    /**
     * For a managed class the manager's answer is final and the pools are not searched. Other
     * classes are cancelled in the first pool that contains the context. The result is false when
     * nothing holds it.
     */
    public boolean cancelTask(TaskExecutionContext taskExecutionContext) {
        if (taskManagers.containsKey(taskExecutionContext.getTaskClass())) {
            return taskManagers.get(taskExecutionContext.getTaskClass()).cancelTask(taskExecutionContext);
        }
        for (TaskExecutionPool pool : taskPools) {
            if (pool.contains(taskExecutionContext)) {
                return pool.cancelTask(taskExecutionContext);
            }
        }
        return false;
    }

    public boolean contains(TaskExecutionContext taskExecutionContext) {
        for (TaskExecutionPool pool : taskPools) {
            if (pool.contains(taskExecutionContext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by task instance rather than by execution context, which lets isDuplicate find any
     * run of the same instance still in a pool.
     */
    public boolean containsInstance(TaskInstance taskInstance) {
        for (TaskExecutionPool pool : taskPools) {
            if (pool.containsInstance(taskInstance)) {
                return true;
            }
        }
        return false;
    }

    @I18NMessage("Queued")
    public static final String QUEUED_TASK = "Messages.Main.queued-task";

    /**
     * Order matters here. The schedule's times are saved before any context exists, so a save
     * failure drops this run without leaving an orphan context. Because the next time is advanced,
     * the following scan will not select this schedule again.
     */
    public synchronized void queueTask(TaskSchedule ts) {
        logger.info(SCHEDULING_TASK, ts.getTaskInstance().getDescription());
        ts.setLastExecutionTime(new Date());

        // A NOW schedule is one-shot. Clearing its next time takes it out of the scan window for
        // good, while a crontab schedule gets its next run computed from the current moment.
        if (ts.getFrequencyType() != FrequencyType.NOW) {
            ts.setNextExecutionTime(ts.getCrontabEntry().getNextRunTime(new Date()));
        } else {
            ts.setNextExecutionTime(null);
        }

        try {
            EntityManagerFacade.mergePOJO(ts);
        } catch (PersistenceException e) {
            logger.error(e, COULD_NOT_UPDATE_TASK_SCHEDULE);
            return;
        }

        TaskInstance ti = ts.getTaskInstance();
        TaskExecutionContext taskExecutionContext = TaskExecutionContextFactory.getTaskExecutionContext(ti, ts);
        taskExecutionContext.setScheduledTime(Calendar.getInstance().getTime());
        taskExecutionContext.setState(TaskState.QUEUED);
        taskExecutionContext.setRunningStatus(QUEUED_TASK);
        if (ti instanceof AgentTaskInstance) {
            AgentTaskInstance ati = (AgentTaskInstance) ti;
            taskExecutionContext.setAgent(ati.getAgent());
        }

        // A duplicate is still persisted, with state DUPLICATE and an INFO log entry, so the
        // skipped run shows in the task history; only the dispatch below is skipped.
        boolean duplicate = isDuplicate(ti);
        TaskLogMessage log = null;
        if (duplicate) {
            log = TaskFacade.newINFOLogMessage(taskExecutionContext, DUPLICATE_INSTANCE_OF_TASK);
            logger.info(DUPLICATE_INSTANCE_OF_TASK);
            taskExecutionContext.setState(TaskState.DUPLICATE);
        }

        try {
            EntityManagerFacade.persistPOJO(taskExecutionContext);
            if (log != null) {
                EntityManagerFacade.persistPOJO(log);
            }
            // Copies the instance's data entries into the context's own data store; activateTask
            // later reads them back as the running task's data.
            Map<String, Serializable> taskInstanceDataMap = TaskFacade.getTaskInstanceDataMap(ti);
            for (String key : taskInstanceDataMap.keySet()) {
                TaskFacade.putTaskExecutionContextData(taskExecutionContext, key, taskInstanceDataMap.get(key));
            }
        } catch (PersistenceException e) {
            logger.error(e, "Messages.Main.could-not-save-task-execution-context");
            return;
        }
        if (duplicate) {
            return;
        }

        // Managed classes wait in their manager's queue, which decides when they start; all others
        // start right away through activateTask.
        if (taskManagers.containsKey(ti.getTaskClass())) {
            taskManagers.get(ti.getTaskClass()).queueTask(taskExecutionContext);
        } else {
            activateTask(taskExecutionContext);
        }
    }

    /**
     * A run counts as a duplicate when the same instance is already in a pool, queued or running,
     * or is still waiting in its class's manager.
     */
    protected boolean isDuplicate(TaskInstance ti) {
        if (containsInstance(ti)) {
            return true;
        }

        if (!taskManagers.containsKey(ti.getTaskClass())) {
            return false;
        }

        return taskManagers.get(ti.getTaskClass()).contains(ti);
    }

    public synchronized void activateTask(TaskExecutionContext taskExecutionContext) {
        // Reloads the context by id so that the data written in queueTask, or anything a manager
        // changed, is what the task sees.
        TaskExecutionContext tec = EntityManagerFacade.findPOJO(TaskExecutionContext.class,
                taskExecutionContext.getId());
        Map<String, Serializable> data = TaskFacade.getTaskExecutionContextDataMap(tec);
        tec.setRunningTaskData(data);
        try {
            // getConstructor finds only public constructors. A task class without a public
            // (TaskExecutionContext) constructor fails here with NoSuchMethodException, which is
            // rethrown as a RuntimeException.
            Constructor<?> constructor = tec.getTaskClass().getConstructor(constructorParams);
            // Each run gets a fresh TaskSignal, so signals from an earlier run of the same task do
            // not carry over.
            tec.setTaskSignal(new TaskSignal());
            Object[] params = {tec};
            Task r = (Task) constructor.newInstance(params);
            TaskRunner runner = new TaskRunner(r);
            if (taskPoolMap.containsKey(tec.getTaskClass())) {
                taskPoolMap.get(tec.getTaskClass()).execute(runner);
            } else {
                genericTaskExecutionPool.execute(runner);
            }
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only managed classes need a completion callback, so their manager can release its slot or
     * start the next queued task. For unmanaged classes this does nothing.
     */
    public synchronized void completeTask(TaskExecutionContext taskExecutionContext) {
        if (taskManagers.containsKey(taskExecutionContext.getTaskClass())) {
            taskManagers.get(taskExecutionContext.getTaskClass()).notifyComplete(taskExecutionContext);
        }
    }

    @I18NMessage("Scheduling task ({0})")
    public static final String SCHEDULING_TASK = "Messages.Main.scheduling-task";

    @I18NMessage("Duplicate instance of task, aborting")
    public static final String DUPLICATE_INSTANCE_OF_TASK = "Errors.Main.duplicate-instance-of-task-aborting";
    @I18NMessage("Task interrupted by unclean shutdown")
    public static final String TASK_INTERRUPTED_UNCLEAN_SHUTDOWN = "Errors.Main.task-interrupted-by-unclean-shutdown";
    @I18NMessage("Found {0} tasks interrupted by an unclean shutdown")
    public static final String FOUND_INTERRUPTED_TASKS = "Errors.Main.found-tasks-interrupted-by-unclean-shutdown";
    @I18NMessage("Could not queue task ({0})")
    public static final String COULD_NOT_QUEUE_TASK = "Errors.Main.could-not-queue-task";
    @I18NMessage("Could not create task execution context")
    public static final String COULD_NOT_CREATE_TASK_EXECUTION_CONTEXT = "Errors.Main.could-not-create-task-execution-context";
    @I18NMessage("Could not update task schedule")
    public static final String COULD_NOT_UPDATE_TASK_SCHEDULE = "Errors.Main.could-not-update-task-schedule";
    @I18NMessage("Could not get thread count setting using default of {0}")
    public static final String COULD_NOT_GET_THREAD_COUNT_SETTING = "Errors.Main.could-not-get-thread-count-setting";

    /**
     * A negative property leaves that pool at its current size, so values below zero keep the
     * defaults. If reading the properties throws, the error is logged and the pools keep whatever
     * sizes they had. The returned value is the disk-safe default, 4, whatever the properties
     * hold.
     */
    public static int setThreadCounts() {
        int threadCount = DEFAULT_DISKSAFE_THREAD_COUNT;
        try {
            ServerProperties props = ServerFacade.getServerProperties();
            if (props.getMaxRunningGenericTasks() >= 0) {
                genericTaskExecutionPool.setThreadCount(props.getMaxRunningGenericTasks());
            }
            if (props.getMaxRunningPolicyTasks() >= 0) {
                diskSafeTaskPool.setThreadCount(props.getMaxRunningPolicyTasks());
            }
            if (props.getMaxRunningRestoreTasks() >= 0) {
                restoreTaskExecutionPool.setThreadCount(props.getMaxRunningRestoreTasks());
            }
        } catch (Exception e) {
            logger.error(e, COULD_NOT_GET_THREAD_COUNT_SETTING, DEFAULT_DISKSAFE_THREAD_COUNT);
        }
        return threadCount;
    }

    /**
     * Upper bound of the previous scan. It is the exclusive lower bound of the next one, so the
     * windows join without overlap.
     */
    private Date lastQueryTime = null;

    /**
     * Selects enabled schedules of enabled instances whose next execution time falls in the window
     * (lastQueryTime, now]. For example, a scan at 10:00:00 followed by one at 10:00:10 picks up
     * schedules due at 10:00:05 or exactly 10:00:10, and the following scan starts just after
     * 10:00:10.
     */
    protected void scanForTasks() {
        List<QueryParameter> params = new ArrayList<QueryParameter>();
        if (this.lastQueryTime == null) {
            // On the first scan the lower bound is the epoch. That makes every overdue schedule
            // from before startup due at once.
            this.lastQueryTime = new Date();
            this.lastQueryTime.setTime(0);
        }
        Date currentTime = Calendar.getInstance().getTime();
        params.add(new QueryParameter("nextExecutionTime", "lastExecutionTime", lastQueryTime,
                QueryComparisonOperator.GREATER_THAN));
        params.add(new QueryParameter("nextExecutionTime", "nextExecutionTime", currentTime,
                QueryComparisonOperator.LESS_THAN_OR_EQUAL));
        params.add(new QueryParameter("enabled", "enabled", Boolean.valueOf(true), QueryComparisonOperator.EQUAL));
        params.add(new QueryParameter("taskInstance.enabled", "enabled", Boolean.valueOf(true), QueryComparisonOperator.EQUAL));
        List<TaskSchedule> taskSchedules = EntityManagerFacade.findPOJOByQueryParameters(TaskSchedule.class,
                QueryLogicalOperator.AND, params);
        for (TaskSchedule ts : taskSchedules) {
            try {
                // A failure on one schedule is logged and the rest are still queued.
                queueTask(ts);
            } catch (Exception e) {
                logger.error(e, COULD_NOT_QUEUE_TASK, ts.getTaskInstance().getName());
            }
        }
        // The bound advances even when a schedule failed to queue. A schedule whose own save
        // failed keeps its old next time, which now lies before the window, so later scans do not
        // pick it up again.
        this.lastQueryTime = currentTime;
    }

    /**
     * Pools are brand new when start runs, so any context still stored as RUNNING or QUEUED
     * belongs to a run that ended when an earlier process stopped. Each one is marked ERROR with
     * an alert and an error log entry.
     */
    private void cleanupUnfinishedTasks() {
        List<TaskState> states = new ArrayList<TaskState>();
        states.add(TaskState.RUNNING);
        states.add(TaskState.QUEUED);
        QueryParameter qp = new QueryParameter("state", "state", states, QueryComparisonOperator.IN);
        List<TaskExecutionContext> tasks = EntityManagerFacade.findPOJOByQueryParameter(
                TaskExecutionContext.class, qp);
        if (tasks.size() > 0) {
            logger.warn(FOUND_INTERRUPTED_TASKS, tasks.size());
            for (TaskExecutionContext tec : tasks) {
                TaskAlert alert = TaskFacade.newAlert(tec, TASK_INTERRUPTED_UNCLEAN_SHUTDOWN);
                tec.setState(TaskState.ERROR);
                // A task that never started gets its execution time filled in too, so both times
                // are set and equal the cleanup moment.
                if (tec.getExecutionTime() == null) {
                    tec.setExecutionTime(new Date());
                }
                tec.setCompletionTime(new Date());
                try {
                    // The merged alert is passed on, so the log message attaches to the persisted
                    // alert rather than the unsaved one. A failure here is logged and the loop
                    // moves on to the next context.
                    TaskAlert ta = EntityManagerFacade.mergePOJO(alert);
                    EntityManagerFacade.mergePOJO(tec);
                    TaskFacade.addAlertLogMessage(ta,
                            TaskFacade.newERRORLogMessage(tec, TASK_INTERRUPTED_UNCLEAN_SHUTDOWN));
                } catch (Exception e) {
                    logger.error(e, "Messages.Main.could-not-save-task-execution-context");
                }
            }
        }
    }

    private void cleanupBrokenTasks() {
    }

    /**
     * Runs the scan loop. shutdown is read and written only while holding this thread's monitor,
     * which is also what wait and notify use.
     */
    private static class TaskSchedulerThread extends Thread {
        private TaskScheduler taskScheduler = null;
        private boolean shutdown = false;

        private TaskSchedulerThread() {

        }

        /**
         * The notify wakes a wait already in progress, so shutdown does not have to sit out the
         * rest of the interval.
         */
        public synchronized void shutdownSchedulerThread() {
            if (shutdown) {
                return;
            }
            shutdown = true;
            this.notify();
        }

        private TaskSchedulerThread(TaskScheduler taskScheduler) {
            this.taskScheduler = taskScheduler;
        }

        @Override
        public void run() {
            setName(TaskSchedulerThread.class.getSimpleName());
            // Zero makes the first scan run at once, with no wait.
            long sleep = 0;
            long scanStart;
            long scanMillis;
            while (true) {
                synchronized (this) {
                    if (shutdown) {
                        return;
                    }
                    try {
                        if (sleep > 0) {
                            wait(sleep);
                        }
                    } catch (InterruptedException e) {
                    }
                    // Checked again after waking, since the wake-up may have come from
                    // shutdownSchedulerThread rather than the timeout.
                    if (shutdown) {
                        return;
                    }
                }
                scanStart = Calendar.getInstance().getTimeInMillis();
                taskScheduler.scanForTasks();
                scanMillis = Calendar.getInstance().getTimeInMillis() - scanStart;
                // wait out the rest of the interval not used by the scan
                sleep = DEFAULT_SLEEP_IN_MILLIS - scanMillis;
            }
        }

    }
}
