package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

/**
 * Base for task workers. The context may be null. Status, signal and interrupt helpers then do
 * nothing or return null, while the logging and alert helpers pass ctx to BaseTask unchanged.
 */
public abstract class BaseWorker {


    private static final Logger logger = LoggerFactory.getLogger(BaseWorker.class);

    protected TaskExecutionContext ctx = null;

    public BaseWorker(TaskExecutionContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns null when there is no context.
     */
    protected TaskSignal getTaskSignal() {
        if (ctx == null)
            return null;
        return ctx.getTaskSignal();
    }

    /**
     * Does nothing without a context. Otherwise BaseTask decides whether to throw.
     */
    public void checkInterrupt() throws InterruptedException {
        if (ctx == null) return;
        BaseTask.checkInterrupt(ctx);
    }


    public void setVerboseRunningStatus(String title, Serializable... params) {
        if (ctx != null) {
            ctx.setVerboseRunningStatus(title, params);
        }
    }

    public void setRunningStatus(String title, Serializable... params) {
        if (ctx != null) {
            ctx.setRunningStatus(title, params);
        }
    }

    /**
     * Sets the status first, then logs the same title and parameters at info level.
     */
    public void setRunningStatusAndLogInfo(String title, Serializable... params) {
        setRunningStatus(title, params);
        info(title, params);
    }

    protected EntityManagerFacade getEntityManagerFacade() {
        // Each call creates a new facade. Nothing is shared between calls.
        return new EntityManagerFacade();
    }

    public TaskExecutionContext getTaskExecutionContext() {
        return ctx;
    }

    /**
     * ctx is replaced by the object BaseTask returns. References obtained earlier through
     * getTaskExecutionContext may not be that object, so fetch it again after saving.
     */
    public void saveTaskExecutionContext() {
        ctx = BaseTask.saveTaskExecutionContext(ctx);
    }

    /**
     * error, info, trace and warn return the stored TaskLogMessage. The log* helpers further down
     * return nothing.
     */
    public TaskLogMessage error(String title, Serializable... logParams) {
        return BaseTask.error(ctx, title, logParams);
    }

    public TaskLogMessage info(String title, Serializable... logParams) {
        return BaseTask.info(ctx, title, logParams);
    }

    public TaskLogMessage trace(String title, Serializable... logParams) {
        return BaseTask.trace(ctx, title, logParams);
    }

    public TaskLogMessage warn(String title, Serializable... logParams) {
        return BaseTask.warn(ctx, title, logParams);
    }

    public void setContextData(String key, Serializable value) {
        BaseTask.setContextData(ctx, key, value);
    }

    public void setContextData(Map<String, Serializable> map) {
        BaseTask.setContextData(ctx, map);
    }

    protected void logInfo(String title, Serializable... param) {
        BaseTask.logInfo(this.getTaskExecutionContext(), title, param);
    }

    protected void logWarn(String title, Serializable... param) {
        BaseTask.logWarn(this.getTaskExecutionContext(), title, param);
    }

    protected void logError(String title, Serializable... param) {
        BaseTask.logError(this.getTaskExecutionContext(), title, param);
    }

    protected void logErrorException(Throwable e, String title, Serializable... param) {
        BaseTask.logErrorException(this.getTaskExecutionContext(), e, title, param);
    }

    protected void logWarnException(Throwable e, String title, Serializable... param) {
        BaseTask.logWarnException(this.getTaskExecutionContext(), e, title, param);
    }

    /**
     * Alert helpers come in pairs: one takes a title string, the other an existing TaskAlert. All
     * of them return what BaseTask appended.
     */
    public BaseTask.AppendedAlertData alertError(String title, String message, Serializable... param) {
        return BaseTask.alertError(ctx, title, message, param);
    }

    public BaseTask.AppendedAlertData alertError(TaskAlert alert, String message, Serializable... param) {
        return BaseTask.alertError(ctx, alert, message, param);
    }

    public BaseTask.AppendedAlertData alertWarn(String title, String message, Serializable... param) {
        return BaseTask.alertWarn(ctx, title, message, param);
    }

    public BaseTask.AppendedAlertData alertWarn(TaskAlert alert, String message, Serializable... param) {
        return BaseTask.alertWarn(ctx, alert, message, param);
    }

    public BaseTask.AppendedAlertData alertErrorWithException(LocalizedException e, String title, String message, Serializable... param) {
        return BaseTask.alertErrorWithException(ctx, e, title, message, param);
    }

    public BaseTask.AppendedAlertData alertErrorWithException(LocalizedException e, TaskAlert alert, String message, Serializable... param) {
        return BaseTask.alertErrorWithException(ctx, e, alert, message, param);
    }

    public BaseTask.AppendedAlertData assureAlertErrorWithException(LocalizedException e, String title, String message, Serializable... param) {
        return BaseTask.assureAlertErrorWithException(ctx, e, title, message, param);
    }

    public BaseTask.AppendedAlertData assureAlertError(String title, String message, Serializable... param) {
        return BaseTask.assureAlertError(ctx, title, message, param);
    }

    public BaseTask.AppendedAlertData alertWarnWithException(LocalizedException e, String title, String message, Serializable... param) {
        return BaseTask.alertWarnWithException(ctx, e, title, message, param);
    }

    public BaseTask.AppendedAlertData alertWarnWithException(LocalizedException e, TaskAlert alert, String message, Serializable... param) {
        return BaseTask.alertWarnWithException(ctx, e, alert, message, param);
    }

    public BaseTask.AppendedAlertData assureAlertWarnWithException(LocalizedException e, String title, String message, Serializable... param) {
        return BaseTask.assureAlertWarnWithException(ctx, e, title, message, param);
    }

    public BaseTask.AppendedAlertData assureAlertWarn(String title, String message, Serializable... param) {
        return BaseTask.assureAlertWarn(ctx, title, message, param);
    }

    /**
     * Subclasses do their work here. Interruption is reported as InterruptedException, separately
     * from WorkerException.
     */
    public abstract void run() throws WorkerException, InterruptedException;
}
