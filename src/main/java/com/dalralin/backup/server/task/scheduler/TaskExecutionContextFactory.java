/*
 * Chooses the execution context class from the task class of a task instance, passing the instance
 * and its schedule to that context's constructor.
 */
package com.dalralin.backup.server.task.scheduler;

import com.dalralin.backup.server.om.pojo.BareMetalRestoreTaskExecutionContext;
import com.dalralin.backup.server.om.pojo.DatabaseRestoreTaskExecutionContext;
import com.dalralin.backup.server.om.pojo.EmailTaskExecutionContext;
import com.dalralin.backup.server.om.pojo.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.pojo.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.pojo.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.pojo.VacuumTaskExecutionContext;
import com.dalralin.backup.server.task.BareMetalRestoreTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.task.EmailTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;

/**
 * Makes the execution context that fits the task class of a task instance.
 */
public class TaskExecutionContextFactory {

    /**
     * Only the static method is meant to be used, so no instance is ever built.
     */
    private TaskExecutionContextFactory() {
    }

    /**
     * Checks the task class against seven known classes in turn and builds the matching context;
     * for example, VacuumTask.class gives a VacuumTaskExecutionContext. Matching uses
     * Class.equals, so a subclass of a known task, a null task class or any other class falls
     * through to the plain TaskExecutionContext.
     */
    public static TaskExecutionContext getTaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
        Class<?> taskClass = taskInstance.getTaskClass();
        if (DataProtectionPolicyTask.class.equals(taskClass)) {
            return new PolicyTaskExecutionContext(taskInstance, taskSchedule);
        }
        if (FileRestoreTask.class.equals(taskClass)) {
            return new RestoreFilesTaskExecutionContext(taskInstance, taskSchedule);
        }
        if (MergeRecoveryPointsTask.class.equals(taskClass)) {
            return new MergeRecoveryPointsTaskExecutionContext(taskInstance, taskSchedule);
        }
        if (VacuumTask.class.equals(taskClass)) {
            return new VacuumTaskExecutionContext(taskInstance, taskSchedule);
        }
        if (EmailTask.class.equals(taskClass)) {
            return new EmailTaskExecutionContext(taskInstance, taskSchedule);
        }
        if (DatabaseRestoreTask.class.equals(taskClass)) {
            return new DatabaseRestoreTaskExecutionContext(taskInstance, taskSchedule);
        }
        if (BareMetalRestoreTask.class.equals(taskClass)) {
            return new BareMetalRestoreTaskExecutionContext(taskInstance, taskSchedule);
        }
        return new TaskExecutionContext(taskInstance, taskSchedule);
    }
}
