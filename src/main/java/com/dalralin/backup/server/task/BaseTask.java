/*
 * Base class for backup server tasks: it holds one TaskExecutionContext and offers static helpers
 * that take any context, plus instance wrappers that pass the task's own context to them. Messages
 * go to the i18n logger as "TASK(description): message", and through TaskFacade and
 * EntityManagerFacade into stored log messages and alerts. The log description comes from a task
 * instance that setUp stores in the context's running-task data, or else from the task class.
 * Error-level alert wrappers set an error flag that finish reads to record FINISHED or ERROR,
 * unless the task signal reports an interrupt, which records CANCELLED and raises an interrupt
 * alert.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Subclasses inherit the context-bound wrappers; the public static helpers can also be called with
 * a context from code that has no task instance.
 */
public abstract class BaseTask implements Task
{
  /**
   * Each constant is a message key resolved through the logger, and the annotation holds its
   * default text; for this one, description "Vacuum" and message "done" log as "TASK(Vacuum):
   * done".
   */
  @I18NMessage("TASK({0}): {1}")
  public static final String TASK_LOG_MESSAGE = "Messages.Main.task-log-message";
  @I18NMessage("Task Finished")
  public static final String TASK_FINISHED = "Errors.Main.task-finished";
  @I18NMessage("Task Canceled")
  public static final String TASK_CANCELED = "Errors.Main.task-canceled";

  @I18NMessage("Task Interrupted")
  public static final String TASK_INTERRUPTED = "Errors.Main.task-interrupted";
  /**
   * Used by finish as the alert key when the task signal reports an interrupt; its log message
   * takes the signal's message as its single argument.
   */
  @I18NMessage("Task Interrupted")
  public static final String TASK_INTERRUPTED_ALERT = "Alerts.Main.task-interrupted";
  @I18NMessage("Task Interrupted: cause ({0})")
  public static final String TASK_INTERRUPTED_LOG_MESSAGE = "Errors.Main.task-interrupted-log-message";

  @I18NMessage("Could not save task execution context")
  public static final String COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT = "Messages.Main.could-not-save-task-execution-context";

  @I18NMessage("Could not save task execution context data")
  public static final String COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT_DATA = "Messages.Main.could-not-save-task-execution-context-data";

  @I18NMessage("Could not save log message to OM")
  public static final String COULD_NOT_SAVE_LOG_MESSAGE_TO_OM = "Messages.Main.could-not-save-log-message-to-om";

  @I18NMessage("Could not save alert to OM")
  public static final String COULD_NOT_SAVE_ALERT_TO_OM = "Messages.Main.could-not-save-alert-to-om";

  @I18NMessage("Could not set running status")
  public static final String COULD_NOT_SET_RUNNING_STATUS = "Messages.Main.could-not-set-running-status";

  /**
   * The task-name keys from here down are the values in classMap, so they supply the log
   * description when the context holds no task instance description.
   */
  @I18NMessage("Restore Files")
  public static final String RESTORE_FILES_TASK = "Messages.Main.restore-files-task";

  @I18NMessage("Merge Recovery Points")
  public static final String MERGE_RECOVERY_POINTS_TASK = "Messages.Main.merge-recovery-points-task";

  @I18NMessage("Data Protection Policy")
  public static final String DATA_PROTECTION_POLICY_TASK = "Messages.Main.data-protection-policy-task";

  @I18NMessage("Restore Databases")
  public static final String RESTORE_DATABASES_TASK = "Messages.Main.restore-databases-task";

  @I18NMessage("Vacuum")
  public static final String VACUUM_TASK = "Messages.Main.vacuum-task";

  @I18NMessage("Email")
  public static final String EMAIL_TASK = "Messages.Main.email-task";

  @I18NMessage("Bare Metal Restore")
  public static final String BARE_METAL_RESTORE = "Messages.Main.bare-metal-restore";

  @I18NMessage("Unrecognized Task Class")
  public static final String UNRECOGNIZED_TASK_CLASS = "Messages.Main.unrecognized-task";

  private static final long serialVersionUID = 1L;

  /**
   * Returned by the alert helpers: the alert that was used plus each log message created during
   * that one call. On a null context or alert it comes back empty, and after a
   * PersistenceException it keeps whatever was added before the failure.
   */
  public static class AppendedAlertData
  {
    protected TaskAlert alert;
    /**
     * Starts empty; getNewLogMessages hands out this list itself, not a copy.
     */
    protected List<TaskLogMessage> newLogMessages = new ArrayList<TaskLogMessage>();

    public AppendedAlertData()
    {

    }

    public TaskAlert getAlert()
    {
      return alert;
    }

    public void setAlert(TaskAlert alert)
    {
      this.alert = alert;
    }

    public Collection<TaskLogMessage> getNewLogMessages()
    {
      return newLogMessages;
    }

    public void addNewLogMessage(TaskLogMessage msg)
    {
      newLogMessages.add(msg);
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(BaseTask.class);

  /**
   * Key under which setUp stores the TaskInstance in the running-task data; getTaskLogDescription
   * reads it back to name the task in log lines.
   */
  public static final String TASK_INSTANCE_DETAILS_KEY = "taskInstanceDetails";

  /**
   * Initializes task instance details in the task execution context.
   */
  protected void setUp()
  {
    // Goes through setContextData, so the instance is stored via TaskFacade and mirrored in the
    // local map; a null task instance is skipped there and nothing is stored.
    this.setContextData(TASK_INSTANCE_DETAILS_KEY, ctx.getTaskInstance());
  }

  /**
   * Maps each known task class to its name key. Lookups match the exact Class object, so a
   * subclass of a listed class falls back to UNRECOGNIZED_TASK_CLASS.
   */
  static final Map<Class<? extends Task>, String> classMap = new HashMap<Class<? extends Task>, String>();

  static
  {
    classMap.put(DataProtectionPolicyTask.class, DATA_PROTECTION_POLICY_TASK);
    classMap.put(FileRestoreTask.class, RESTORE_FILES_TASK);
    classMap.put(MergeRecoveryPointsTask.class, MERGE_RECOVERY_POINTS_TASK);
    classMap.put(VacuumTask.class, VACUUM_TASK);
    classMap.put(EmailTask.class, EMAIL_TASK);
    classMap.put(DatabaseRestoreTask.class, RESTORE_DATABASES_TASK);
    classMap.put(BareMetalRestoreTask.class, BARE_METAL_RESTORE);
  }

  public static String getTaskClassNameMsgKey(Class<? extends Task> clazz)
  {
    // Unknown classes and null both miss the map and get the generic key rather than a null.
    if (!classMap.containsKey(clazz))
    {
      return UNRECOGNIZED_TASK_CLASS;
    }
    else
    {
      return classMap.get(clazz);
    }
  }

  /**
   * Shared by every instance wrapper; saveTaskExecutionContext replaces it with the instance
   * returned from the save, so wrappers called after a save use the saved copy.
   */
  protected TaskExecutionContext ctx = null;

  public BaseTask(TaskExecutionContext ctx)
  {
    this.ctx = ctx;
  }

  /**
   * Set by the error-level alert wrappers and read only in finish, where true records
   * TaskState.ERROR instead of FINISHED.
   */
  protected boolean errorDuringExecution_ = false;

  protected TaskSignal getTaskSignal()
  {
    // Lets the signal-based methods treat a missing context the same as a missing signal.
    if (ctx == null)
    {
      return null;
    }
    return ctx.getTaskSignal();
  }

  @Override
  public TaskExecutionContext getTaskExecutionContext()
  {
    return ctx;
  }

  @Override
  public void setTaskExecutionContext(TaskExecutionContext ctx)
  {
    this.ctx = ctx;
  }

  /**
   * Picks the name shown inside TASK(...): the stored task instance description if there is one,
   * else the localized class name, else for a null context the unrecognized text.
   */
  public static String getTaskLogDescription(TaskExecutionContext ctx)
  {
    if (ctx == null)
    {
      return logger.getMsgString(UNRECOGNIZED_TASK_CLASS);
    }
    // The cast assumes only a TaskInstance is stored under this key, as setUp does.
    TaskInstance details = (TaskInstance) ctx.getRunningTaskData().get(TASK_INSTANCE_DETAILS_KEY);
    if (details != null && details.getDescription() != null)
    {
      return details.getDescription();
    }
    // For example, a VacuumTask context with no description yields the text for VACUUM_TASK,
    // "Vacuum"; an unmapped class yields "Unrecognized Task Class".
    return logger.getMsgString(BaseTask.getTaskClassNameMsgKey(ctx.getTaskClass()));
  }

  public static void logTrace(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    if (logger != null)
    {
      // The caller's key and arguments are resolved to text first, then placed as the second
      // argument of TASK_LOG_MESSAGE with the description as the first.
      logger.trace(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
    }
  }

  public static void logInfo(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    if (logger != null)
    {
      logger.info(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
    }
  }

  public static void logWarn(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    if (logger != null)
    {
      logger.warn(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
    }
  }

  public static void logError(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    if (logger != null)
    {
      logger.error(TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
    }
  }

  public static void logErrorException(TaskExecutionContext ctx, Throwable exception, String msgKey, Serializable... varArgs)
  {
    if (logger != null)
    {
      logger.error(exception, TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
    }
  }

  public static void logWarnException(TaskExecutionContext ctx, Throwable exception, String msgKey, Serializable... varArgs)
  {
    if (logger != null)
    {
      logger.warn(exception, TASK_LOG_MESSAGE, getTaskLogDescription(ctx), logger.getMsgString(msgKey, (Object[]) varArgs));
    }
  }

  /**
   * Writes the log line even when ctx is null, then stores a matching INFO log message only if
   * there is a context. Returns the stored message, or null when there is no context or the save
   * fails.
   */
  public static TaskLogMessage info(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    logInfo(ctx, msgKey, varArgs);
    if (ctx != null)
    {
      TaskLogMessage msg = TaskFacade.newINFOLogMessage(ctx, msgKey, varArgs);
      try
      {
        EntityManagerFacade.persistPOJO(msg);
        return msg;
      }
      catch (PersistenceException e)
      {
        // A failed save is logged at error level and not rethrown, so callers only see the null
        // return.
        logErrorException(ctx, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  public static TaskLogMessage warn(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    logWarn(ctx, msgKey, varArgs);
    if (ctx != null)
    {
      TaskLogMessage msg = TaskFacade.newWARNLogMessage(ctx, msgKey, varArgs);
      try
      {
        EntityManagerFacade.persistPOJO(msg);
        return msg;
      }
      catch (PersistenceException e)
      {
        logErrorException(ctx, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Same flow as info at ERROR level; it does not touch a task's error flag, since it has no task
   * instance.
   */
  public static TaskLogMessage error(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    logError(ctx, msgKey, varArgs);
    if (ctx != null)
    {
      TaskLogMessage msg = TaskFacade.newERRORLogMessage(ctx, msgKey, varArgs);
      try
      {
        EntityManagerFacade.persistPOJO(msg);
        return msg;
      }
      catch (PersistenceException e)
      {
        logErrorException(ctx, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * The log line is written at trace level, but the stored message is built by
   * newCONFIGLogMessage, so stored trace entries carry that level.
   */
  public static TaskLogMessage trace(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    logTrace(ctx, msgKey, varArgs);
    if (ctx != null)
    {
      TaskLogMessage msg = TaskFacade.newCONFIGLogMessage(ctx, msgKey, varArgs);
      try
      {
        EntityManagerFacade.persistPOJO(msg);
        return msg;
      }
      catch (PersistenceException e)
      {
        logErrorException(ctx, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Both status setters are silent no-ops without a context and store nothing here; persisting the
   * status is left to a later context save.
   */
  public static void setVerboseRunningStatus(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    if (ctx != null)
    {
      ctx.setVerboseRunningStatus(msgKey, varArgs);
    }
  }

  public static void setRunningStatus(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    if (ctx != null)
    {
      ctx.setRunningStatus(msgKey, varArgs);
    }
  }

  /**
   * Sets the status before storing the log message, with the same key and arguments for both.
   */
  public static void setRunningStatusAndLogInfo(TaskExecutionContext ctx, String msgKey, Serializable... varArgs)
  {
    setRunningStatus(ctx, msgKey, varArgs);
    info(ctx, msgKey, varArgs);
  }

  /**
   * Returns whatever TaskFacade.save returns, which callers should keep in place of the argument;
   * on PersistenceException the error is logged and the original context is returned unchanged.
   */
  public static TaskExecutionContext saveTaskExecutionContext(TaskExecutionContext ctx)
  {
    try
    {
      return TaskFacade.save(ctx);
    }
    catch (PersistenceException e)
    {
      logErrorException(ctx, e, COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
      return ctx;
    }
  }

  /**
   * A null context, key or value makes the call a silent no-op, so null values cannot be stored or
   * used to clear an entry.
   */
  public static void setContextData(TaskExecutionContext ctx, String key, Serializable data)
  {
    if (ctx == null || key == null || data == null)
    {
      return;
    }
    try
    {
      // Stores through TaskFacade before touching the local map, so the map only gains entries
      // whose save succeeded; after a failure the two stay as they were.
      TaskFacade.putTaskExecutionContextData(ctx, key, data);
      ctx.getRunningTaskData().put(key, data);
    }
    catch (PersistenceException e)
    {
      logErrorException(ctx, e, COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT_DATA);
    }
  }

  /**
   * Each entry goes through the single-entry version, so entries with null values are skipped and
   * a failure on one entry does not stop the others.
   */
  public static void setContextData(TaskExecutionContext ctx, Map<String, Serializable> data)
  {
    if (ctx == null)
    {
      return;
    }
    for (String key : data.keySet())
    {
      setContextData(ctx, key, data.get(key));
    }
  }

  /**
   * Does nothing without a context or signal; otherwise the signal decides whether to throw
   * InterruptedException, which callers are expected to let end the task's work.
   */
  public static void checkInterrupt(TaskExecutionContext ctx) throws InterruptedException
  {
    if (ctx == null)
    {
      return;
    }
    TaskSignal signal = ctx.getTaskSignal();
    if (signal == null)
    {
      return;
    }
    signal.checkInterrupt();
  }

  /**
   * Adds to an alert the context already has with this key, or creates one when none exists, so
   * repeated calls with one key collect messages on one alert. Returns null for a null context.
   */
  public static AppendedAlertData assureAlertErrorWithException(TaskExecutionContext ctx, LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = null;
    TaskAlert alert = null;
    if (ctx == null)
    {
      return alertData;
    }

    alert = TaskFacade.containsAlertWithKey(ctx, alertKey);
    if (alert != null)
    {
      alertData = alertErrorWithException(ctx, exception, alert, msgKey, varArgs);
    }
    else
    {
      alertData = alertErrorWithException(ctx, exception, alertKey, msgKey, varArgs);
    }
    return alertData;
  }

  public static AppendedAlertData assureAlertWarnWithException(TaskExecutionContext ctx, LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = null;
    TaskAlert alert = null;
    if (ctx == null)
    {
      return alertData;
    }

    alert = TaskFacade.containsAlertWithKey(ctx, alertKey);
    if (alert != null)
    {
      alertData = alertWarnWithException(ctx, exception, alert, msgKey, varArgs);
    }
    else
    {
      alertData = alertWarnWithException(ctx, exception, alertKey, msgKey, varArgs);
    }
    return alertData;
  }

  /**
   * Builds a fresh alert for the key every time, with no check for an existing one; use the assure
   * variant to reuse.
   */
  public static AppendedAlertData alertErrorWithException(TaskExecutionContext ctx, LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    if (ctx == null)
    {
      return null;
    }
    TaskAlert alert = TaskFacade.newAlert(ctx, alertKey);
    return alertErrorWithException(ctx, exception, alert, msgKey, varArgs);
  }

  public static AppendedAlertData alertWarnWithException(TaskExecutionContext ctx, LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    if (ctx == null)
    {
      return null;
    }
    TaskAlert alert = TaskFacade.newAlert(ctx, alertKey);
    return alertWarnWithException(ctx, exception, alert, msgKey, varArgs);
  }

  /**
   * Returns an empty AppendedAlertData, not null, for a null alert or context, so callers of the
   * two overloads must handle both results.
   */
  public static AppendedAlertData alertErrorWithException(TaskExecutionContext ctx, LocalizedException exception, TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = new AppendedAlertData();

    if (alert == null)
    {
      return alertData;
    }
    if (ctx == null)
    {
      return alertData;
    }
    // The exception is logged before anything is stored, so it reaches the log even if the alert
    // cannot be saved.
    logErrorException(ctx, exception, msgKey, varArgs);
    try
    {
      // The merged instance replaces the argument and is the one recorded in the result and given
      // the log messages.
      alert = EntityManagerFacade.mergePOJO(alert);
      alertData.setAlert(alert);
      TaskLogMessage msg = EntityManagerFacade.mergePOJO(TaskFacade.newERRORLogMessage(ctx, msgKey, varArgs));
      TaskFacade.addAlertLogMessage(alert, msg);
      alertData.addNewLogMessage(msg);
      // walk the chain of localized causes and attach each one to the alert
      Throwable e = exception;
      // The first message uses the caller's key, then each LocalizedException in the cause chain
      // adds one, starting with the exception itself; with A caused by localized B caused by an
      // IOException, the alert gets three messages: msgKey, A, B. A null exception adds none.
      while (e != null && e instanceof LocalizedException)
      {
        LocalizedException ex = (LocalizedException) e;
        msg = EntityManagerFacade.mergePOJO(TaskFacade.newERRORLogMessage(ctx, ex.getMsgKey(), ex.getVarArgs()));
        TaskFacade.addAlertLogMessage(alert, msg);
        alertData.addNewLogMessage(msg);
        e = ex.getCause();
      }
    }
    catch (PersistenceException e)
    {
      // Messages merged before the failure stay on the alert and in alertData, which is still
      // returned.
      logErrorException(ctx, e, COULD_NOT_SAVE_ALERT_TO_OM);
    }

    return alertData;
  }

  /**
   * Same flow as the error version, using WARN log messages and a warning log line.
   */
  public static AppendedAlertData alertWarnWithException(TaskExecutionContext ctx, LocalizedException exception, TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = new AppendedAlertData();
    if (alert == null)
    {
      return alertData;
    }
    if (ctx == null)
    {
      return alertData;
    }
    logWarnException(ctx, exception, msgKey, varArgs);
    try
    {
      alert = EntityManagerFacade.mergePOJO(alert);
      alertData.setAlert(alert);
      TaskLogMessage msg = EntityManagerFacade.mergePOJO(TaskFacade.newWARNLogMessage(ctx, msgKey, varArgs));
      TaskFacade.addAlertLogMessage(alert, msg);
      alertData.addNewLogMessage(msg);
      Throwable e = exception;
      while (e != null && e instanceof LocalizedException)
      {
        LocalizedException ex = (LocalizedException) e;
        msg = EntityManagerFacade.mergePOJO(TaskFacade.newWARNLogMessage(ctx, ex.getMsgKey(), ex.getVarArgs()));
        TaskFacade.addAlertLogMessage(alert, msg);

        alertData.addNewLogMessage(msg);
        e = ex.getCause();
      }
    }
    catch (PersistenceException e)
    {
      logErrorException(ctx, e, COULD_NOT_SAVE_ALERT_TO_OM);
    }
    return alertData;
  }

  public static AppendedAlertData assureAlertError(TaskExecutionContext ctx, String alertKey, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = null;
    TaskAlert alert = null;
    if (ctx == null)
    {
      return alertData;
    }
    alert = TaskFacade.containsAlertWithKey(ctx, alertKey);
    if (alert != null)
    {
      alertData = alertError(ctx, alert, msgKey, varArgs);
    }
    else
    {
      alertData = alertError(ctx, alertKey, msgKey, varArgs);
    }
    return alertData;
  }

  public static AppendedAlertData assureAlertWarn(TaskExecutionContext ctx, String alertKey, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = null;
    TaskAlert alert = null;
    if (ctx == null)
    {
      return alertData;
    }
    alert = TaskFacade.containsAlertWithKey(ctx, alertKey);
    if (alert != null)
    {
      alertData = alertWarn(ctx, alert, msgKey, varArgs);
    }
    else
    {
      alertData = alertWarn(ctx, alertKey, msgKey, varArgs);
    }
    return alertData;
  }

  /**
   * Unlike the exception variants, the result holds the alert as passed in rather than the merged
   * copy, and the log message is created and attached without a separate merge here.
   */
  public static AppendedAlertData alertError(TaskExecutionContext ctx, TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = new AppendedAlertData();

    if (alert == null)
    {
      return alertData;
    }
    if (ctx == null)
    {
      return alertData;
    }
    alertData.setAlert(alert);
    // Logged before the merge, so the line appears even when storing the alert fails.
    logError(ctx, msgKey, varArgs);
    try
    {
      alert = EntityManagerFacade.mergePOJO(alert);
      TaskLogMessage msg = TaskFacade.newERRORLogMessage(ctx, msgKey, varArgs);
      TaskFacade.addAlertLogMessage(alert, msg);
      alertData.addNewLogMessage(msg);
    }
    catch (PersistenceException e)
    {
      logErrorException(ctx, e, COULD_NOT_SAVE_ALERT_TO_OM);
    }
    return alertData;
  }

  public static AppendedAlertData alertWarn(TaskExecutionContext ctx, TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    AppendedAlertData alertData = new AppendedAlertData();
    if (alert == null)
    {
      return alertData;
    }
    if (ctx == null)
    {
      return alertData;
    }
    alertData.setAlert(alert);
    logWarn(ctx, msgKey, varArgs);
    try
    {
      alert = EntityManagerFacade.mergePOJO(alert);
      TaskLogMessage msg = TaskFacade.newWARNLogMessage(ctx, msgKey, varArgs);

      TaskFacade.addAlertLogMessage(alert, msg);
      alertData.addNewLogMessage(msg);
    }
    catch (PersistenceException e)
    {
      logErrorException(ctx, e, COULD_NOT_SAVE_ALERT_TO_OM);
    }
    return alertData;
  }

  /**
   * Returns null for a null context; otherwise creates a new alert for the key and defers to the
   * TaskAlert overload.
   */
  public static AppendedAlertData alertError(TaskExecutionContext ctx, String alertKey, String msgKey, Serializable... varArgs)
  {
    if (ctx == null)
    {
      return null;
    }

    TaskAlert alert = TaskFacade.newAlert(ctx, alertKey);
    return alertError(ctx, alert, msgKey, varArgs);

  }

  public static AppendedAlertData alertWarn(TaskExecutionContext ctx, String alertKey, String msgKey, Serializable... varArgs)
  {
    if (ctx == null)
    {
      return null;
    }

    TaskAlert alert = TaskFacade.newAlert(ctx, alertKey);
    return alertWarn(ctx, alert, msgKey, varArgs);
  }

  /**
   * Context-bound logging shortcuts: these only write log lines and store nothing, unlike info and
   * warn further down.
   */
  protected void logInfo(String msgKey, Serializable... varArgs)
  {
    logInfo(this.getTaskExecutionContext(), msgKey, varArgs);
  }

  protected void logWarn(String msgKey, Serializable... varArgs)
  {
    logWarn(this.getTaskExecutionContext(), msgKey, varArgs);
  }

  protected void logError(String msgKey, Serializable... varArgs)
  {
    logError(this.getTaskExecutionContext(), msgKey, varArgs);
  }

  protected void logErrorException(LocalizedException exception, String msgKey, Serializable... varArgs)
  {
    logErrorException(this.getTaskExecutionContext(), exception, msgKey, varArgs);
  }

  protected void logWarnException(LocalizedException exception, String msgKey, Serializable... varArgs)
  {
    logWarnException(this.getTaskExecutionContext(), exception, msgKey, varArgs);
  }

  /**
   * Returns false when there is no context or signal rather than null.
   */
  @Override
  public Boolean hasInterruptSignal()
  {
    TaskSignal signal = getTaskSignal();
    if (signal != null)
    {
      return signal.hasInterrupt();
    }
    else
    {
      return false;
    }
  }

  /**
   * Cancelling is a stop with the localized "Task Canceled" text as the message; with no signal
   * nothing happens.
   */
  @Override
  public void cancel()
  {
    TaskSignal signal = getTaskSignal();
    if (signal != null)
    {
      signal.stop(logger.getMsgString(TASK_CANCELED));
    }
  }

  /**
   * kill and stop pass the caller's message straight to the signal; how they differ is up to
   * TaskSignal.
   */
  @Override
  public void kill(String message)
  {
    TaskSignal signal = getTaskSignal();
    if (signal != null)
    {
      signal.kill(message);
    }
  }

  @Override
  public void stop(String message)
  {
    TaskSignal signal = getTaskSignal();
    if (signal != null)
    {
      signal.stop(message);
    }
  }

  /**
   * Throws InterruptedException when the signal reports an interrupt; long-running subclass loops
   * can call it between steps.
   */
  public void checkInterrupt() throws InterruptedException
  {
    checkInterrupt(ctx);
  }

  @Override
  public Integer getPriority()
  {
    // Null rather than a default priority when the task has no context.
    return ctx != null ? ctx.getTaskPriority() : null;
  }

  /**
   * Requires a non-null context, since it sets the completion time on it directly. The order
   * matters: time, status and state are all set before the single save at the end, so the stored
   * context holds them.
   */
  @Override
  public void finish()
  {
    ctx.setCompletionTime(new Date());
    TaskSignal taskSignal = getTaskSignal();
    // An interrupt outranks the error flag, so a task that hit errors and was then interrupted
    // still records CANCELLED.
    if (taskSignal != null && taskSignal.hasInterrupt() == true)
    {
      ctx.setRunningStatus(TASK_INTERRUPTED);
      ctx.setState(TaskState.CANCELLED);
      // Goes through the instance alertError, which also sets the error flag; the state is already
      // CANCELLED and is not changed by that.
      alertError(TASK_INTERRUPTED_ALERT, TASK_INTERRUPTED_LOG_MESSAGE, taskSignal.getMessage());
    }
    else
    {
      ctx.setRunningStatus(TASK_FINISHED);
      // For example, a task that called assureAlertError during its run records ERROR here; one
      // that only raised warnings records FINISHED.
      ctx.setState(isErrorDuringExecution() != true ? TaskState.FINISHED : TaskState.ERROR);
      info(TASK_FINISHED);
    }
    // A failed save is only logged inside the static helper, so finish returns normally either
    // way.
    saveTaskExecutionContext();
  }

  public void saveTaskExecutionContext()
  {
    // Keeps the returned context as the task's own, so later wrappers work on the saved instance.
    ctx = saveTaskExecutionContext(ctx);
  }

  public TaskLogMessage info(String msgKey, Serializable... varArgs)
  {
    return info(getTaskExecutionContext(), msgKey, varArgs);
  }

  public TaskLogMessage warn(String msgKey, Serializable... varArgs)
  {
    return warn(getTaskExecutionContext(), msgKey, varArgs);
  }

  public void setVerboseRunningStatus(String msgKey, Serializable... varArgs)
  {
    setVerboseRunningStatus(getTaskExecutionContext(), msgKey, varArgs);
  }

  public void setRunningStatus(String msgKey, Serializable... varArgs)
  {
    setRunningStatus(getTaskExecutionContext(), msgKey, varArgs);
  }

  public void setRunningStatusAndLogInfo(String msgKey, Serializable... varArgs)
  {

    setRunningStatusAndLogInfo(getTaskExecutionContext(), msgKey, varArgs);
  }

  /**
   * The error-level wrappers set the flag before delegating, even when the context is null and no
   * alert is made, so finish will record ERROR.
   */
  public AppendedAlertData alertError(String alertKey, String msgKey, Serializable... varArgs)
  {
    this.setErrorDuringExecution(true);
    return alertError(ctx, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData alertError(TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    this.setErrorDuringExecution(true);
    return alertError(ctx, alert, msgKey, varArgs);
  }

  /**
   * Warning wrappers leave the error flag unchanged, so warnings alone do not turn the final state
   * into ERROR.
   */
  public AppendedAlertData alertWarn(String alertKey, String msgKey, Serializable... varArgs)
  {
    return alertWarn(ctx, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData alertWarn(TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    return alertWarn(ctx, alert, msgKey, varArgs);
  }

  public AppendedAlertData alertErrorWithException(LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    this.setErrorDuringExecution(true);
    return alertErrorWithException(ctx, exception, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData alertErrorWithException(LocalizedException exception, TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    this.setErrorDuringExecution(true);
    return alertErrorWithException(ctx, exception, alert, msgKey, varArgs);
  }

  /**
   * Reuses an existing alert with this key if the context has one, after marking the task as
   * having an error.
   */
  public AppendedAlertData assureAlertErrorWithException(LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    this.setErrorDuringExecution(true);
    return assureAlertErrorWithException(ctx, exception, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData assureAlertError(String alertKey, String msgKey, Serializable... varArgs)
  {
    this.setErrorDuringExecution(true);
    return assureAlertError(ctx, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData alertWarnWithException(LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    return alertWarnWithException(ctx, exception, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData alertWarnWithException(LocalizedException exception, TaskAlert alert, String msgKey, Serializable... varArgs)
  {
    return alertWarnWithException(ctx, exception, alert, msgKey, varArgs);
  }

  public AppendedAlertData assureAlertWarnWithException(LocalizedException exception, String alertKey, String msgKey, Serializable... varArgs)
  {
    return assureAlertWarnWithException(ctx, exception, alertKey, msgKey, varArgs);
  }

  public AppendedAlertData assureAlertWarn(String alertKey, String msgKey, Serializable... varArgs)
  {
    return assureAlertWarn(ctx, alertKey, msgKey, varArgs);
  }

  /**
   * Same null rules as the static version: a null key or value is ignored without any log line.
   */
  public void setContextData(String key, Serializable data)
  {
    setContextData(ctx, key, data);
  }

  public void setContextData(Map<String, Serializable> data)
  {
    setContextData(ctx, data);
  }

  @Override
  public boolean isErrorDuringExecution()
  {
    return errorDuringExecution_;
  }

  /**
   * Subclasses or outside callers can clear the flag again before finish to record FINISHED.
   */
  @Override
  public void setErrorDuringExecution(boolean errorDuringExecution_)
  {
    this.errorDuringExecution_ = errorDuringExecution_;
  }

}
