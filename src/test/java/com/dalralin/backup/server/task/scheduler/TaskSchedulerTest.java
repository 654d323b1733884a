/*
 * Starts the OM test database, writes a server.properties file with SMTP settings into a temporary
 * config directory, and starts the server's scheduler once through TaskSchedulerWrapper for all
 * tests. Each test makes its own disk safe or task instance, sets it off through TaskFacade, a
 * direct pool submission or a crontab schedule, and then reads the saved TaskExecutionContexts.
 * The helpers contexts and instanceOf query the stored entities, and ended polls until one run has
 * completed. Mail is checked by a small SMTP listener on port 25 that runs in the test itself, and
 * that test is skipped when the port can't be bound.
 */
package com.dalralin.backup.server.task.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.GlobalUtil;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.EmailSpec;
import com.dalralin.backup.server.task.EmailTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.safe.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Schedules run through the scheduler the server starts, on a fresh database. */
public class TaskSchedulerTest {
    /**
     * As a class rule, the folder exists before start runs and is removed after the last test. The
     * config directory and every disk safe live under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * queuedTaskIsCancelled uses the scheduler to reach its policy pool and to call cancelTask.
     */
    private static TaskScheduler scheduler;

    @BeforeClass
    public static void start() throws Exception {
        NativeLibManager.load(); // as Main does at startup: the quota check reads the native disk
        OMTestDatabase.start();
        GlobalUtil.configDir = tmp.newFolder("conf").getPath();
        try (FileWriter w = new FileWriter(new File(GlobalUtil.configDir, "server.properties"))) {
            w.write("smtp-host=127.0.0.1\nsmtp-default-return-address=cdp@localhost\n");
        }
        // Only server.properties has been written to the config directory when the licence manager
        // is created on it.
        LicenseManager.getInstance(GlobalUtil.configDir);
        TaskSchedulerWrapper.getInstance().start();
        // The scheduler can be read only after start.
        scheduler = TaskSchedulerWrapper.getInstance().getTaskScheduler();
    }

    @AfterClass
    public static void stop() throws Exception {
        TaskSchedulerWrapper.getInstance().shutdown();
    }

    /**
     * Each call creates a new folder, so every test gets its own unencrypted disk safe. The disk
     * safe is handed back to the manager after creation, and its pointer is stored enabled and
     * open.
     */
    private static DiskSafePointer newDiskSafe() throws Exception {
        File ds = new File(tmp.newFolder(), "ds");
        DiskSafeManager dsm = DiskSafeManager.getInstance();
        dsm.returnDiskSafe(ds, dsm.createDiskSafe(ds, EncryptionType.NONE));
        DiskSafePointer ptr = new DiskSafePointer();
        ptr.setDiskSafePath(ds.getPath());
        ptr.setEnabled(true);
        ptr.setOpen(true);
        ptr.setDescription("disk safe");
        EntityManagerFacade.persistPOJO(ptr);
        return ptr;
    }

    /**
     * Returns every saved execution context whose taskInstance equals ti, in the order the query
     * gives.
     */
    private static List<TaskExecutionContext> contexts(TaskInstance ti) {
        return EntityManagerFacade.findPOJOByQueryParameter(TaskExecutionContext.class,
                new QueryParameter<TaskInstance>("taskInstance", "ti", ti, QueryComparisonOperator.EQUAL));
    }

    /**
     * Returns the first stored instance of exactly that task class, or null if there is none. When
     * ptr is null the cast is skipped, and any disk safe matches.
     */
    private static TaskInstance instanceOf(Class<?> taskClass, DiskSafePointer ptr) {
        for (TaskInstance ti : EntityManagerFacade.findAllPOJO(TaskInstance.class))
            if (ti.getTaskClass() == taskClass && (ptr == null || ptr.equals(((DiskSafeTaskInstance) ti).getDiskSafePointer())))
                return ti;
        return null;
    }

    /** waits for the one run of an instance to end, and returns its saved context */
    private static TaskExecutionContext ended(TaskInstance ti) throws Exception {
        // 300 polls 100 ms apart give about 30 seconds. A second context for the same instance
        // keeps the count above one, so the loop then runs out and throws.
        for (int i = 0; i < 300; i++) {
            List<TaskExecutionContext> list = contexts(ti);
            if (list.size() == 1 && list.get(0).getCompletionTime() != null)
                return list.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("the task did not end");
    }

    @Test
    public void nowScheduleRunsOnTheScheduler() throws Exception {
        DiskSafePointer ptr = newDiskSafe();
        // instanceOf is called right after scheduleVacuum returns, so the instance must already be
        // stored by then.
        TaskFacade.scheduleVacuum(ptr);
        TaskExecutionContext ctx = ended(instanceOf(VacuumTask.class, ptr));
        assertEquals(TaskState.FINISHED, ctx.getState());
        // The finished run has saved its vacuumStats data for the context.
        assertNotNull(TaskFacade.getTaskExecutionContextData(ctx, "vacuumStats"));
    }

    @Test
    public void policyWithoutLicenceEndsWithTheLicenceAlert() throws Exception {
        Agent agent = new Agent("127.0.0.1", 1167);
        agent.setDescription("agent");
        EntityManagerFacade.persist(agent);
        DPPInfo info = new DPPInfo();
        info.setAgent(agent);
        DiskSafePointer ptr = newDiskSafe();
        ptr.setOpen(false); // the policy's name is not written into the disk safe, which would fire an event
        EntityManagerFacade.mergePOJO(ptr);
        info.setPointer(ptr);
        info.setName("policy");
        info.setEnabled(true);
        info.setRecoveryPointLimit(3);
        // The NOW frequency is paired with the matching NOW crontab string.
        info.setFrequencyType(FrequencyType.NOW);
        info.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
        info.setForceMD5(false);
        info.setSkipAllVSSWriters(false);
        info.setExcludeKnownDiskSafes(true);
        DPPInfo policy = TaskFacade.createDataProtectionPolicy(info, null, null, null);
        TaskSchedule ts = TaskFacade.getPrimaryTaskSchedule(EntityManagerFacade.findPOJO(TaskInstance.class, policy.getTaskInstanceID()));
        // The pointer is opened again only after the policy exists, so the launched run starts on
        // an open disk safe.
        ptr.setOpen(true);
        EntityManagerFacade.mergePOJO(ptr);
        TaskFacade.launchTask(ts);
        TaskExecutionContext ctx = ended(ts.getTaskInstance());
        assertNotNull(TaskFacade.containsAlertWithKey(ctx, DataProtectionPolicyTask.cdpDisabledError));
    }

    @Test
    public void queuedTaskIsCancelled() throws Exception {
        DiskSafePointer ptr = newDiskSafe();
        // The original thread count is kept so that the finally block can restore it for the other
        // tests.
        TaskExecutionPool pool = scheduler.getPolicyTaskExecutionPool();
        int threads = pool.getThreadCount();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch running = new CountDownLatch(1);
        // With a single thread, the blocker below occupies the pool, and every later task stays
        // queued.
        pool.setThreadCount(1);
        // The runner wraps an EmailTask on an empty context but overrides run. It signals that it
        // has started and then waits for release, and an interrupt simply ends the wait.
        pool.execute(new TaskRunner(new EmailTask(new TaskExecutionContext())) {
            @Override
            public void run() {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        running.await(); // the blocker has left the pool's queue, where it can't be compared
        try {
            TaskFacade.scheduleVacuum(ptr); // holds the disk safe, waiting for the pool
            TaskInstance first = instanceOf(VacuumTask.class, ptr);
            TaskFacade.scheduleVacuum(ptr); // waits for the disk safe
            TaskInstance second = null;
            // The second vacuum is the instance for the same pointer that is not first; if several
            // match, the last one found wins.
            for (TaskInstance ti : EntityManagerFacade.findAllPOJO(TaskInstance.class))
                if (ti.getTaskClass() == VacuumTask.class && !ti.equals(first) && ptr.equals(((DiskSafeTaskInstance) ti).getDiskSafePointer()))
                    second = ti;
            TaskExecutionContext waiting = contexts(second).get(0);
            // The state is reloaded by id, so the assertion checks what was stored and not the
            // object passed in.
            assertTrue(scheduler.cancelTask(waiting));
            assertEquals(TaskState.CANCELLED, EntityManagerFacade.findPOJO(TaskExecutionContext.class, waiting.getId()).getState());
            TaskExecutionContext queued = contexts(first).get(0);
            assertTrue(scheduler.cancelTask(queued)); // still in the pool's queue
            assertEquals(TaskState.CANCELLED, EntityManagerFacade.findPOJO(TaskExecutionContext.class, queued.getId()).getState());
        } finally {
            // The blocker is released before the count is restored, so the pool's only thread
            // becomes free and the pool's threads don't stay blocked.
            release.countDown();
            pool.setThreadCount(threads);
        }
    }

    /** a sink on the SMTP port that records one message */
    private static String receiveMail(ServerSocket server) throws Exception {
        StringBuilder mail = new StringBuilder();
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            // SMTP lines end in CRLF, and this PrintWriter autoflushes only on println, so each
            // print is followed by an explicit flush.
            out.print("220 sink\r\n");
            out.flush();
            boolean data = false;
            for (String line; (line = in.readLine()) != null;) {
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        out.print("250 ok\r\n");
                    } else
                        mail.append(line).append('\n');
                } else if (line.startsWith("DATA")) {
                    data = true;
                    out.print("354 go\r\n");
                } else if (line.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    break;
                } else
                    out.print("250 ok\r\n");
                out.flush();
            }
        }
        return mail.toString();
    }

    @Test
    public void crontabScheduleComesDueAndMailsItsReport() throws Exception {
        ServerSocket smtp;
        try {
            // Binding port 25 often needs privileges, and when it fails assumeNoException marks
            // the test as skipped.
            smtp = new ServerSocket(25);
            // accept throws SocketTimeoutException if no client connects within 30 seconds.
            smtp.setSoTimeout(30000);
        } catch (Exception e) {
            Assume.assumeNoException(e);
            // assumeNoException throws, so this return is reached only for the compiler, which
            // needs smtp definitely assigned below.
            return;
        }
        try {
            TaskInstance ti = new TaskInstance();
            ti.setTaskClass(EmailTask.class);
            ti.setName("report");
            ti.setEnabled(true);
            TaskSchedule ts = new TaskSchedule();
            ts.setTaskInstance(ti);
            ts.setName("report schedule");
            ts.setEnabled(true);
            ts.setFrequencyType(FrequencyType.CRONTAB);
            ts.setCrontabEntry(new CrontabEntry("* * * * * ? *")); // due every second
            EmailSpec spec = new EmailSpec();
            spec.setEmailAddresses(Arrays.asList("admin@localhost"));
            spec.setSubject("Nightly report");
            spec.setHeaderTemplate("<h1>Report</h1>");
            spec.setMsgTemplate("all backups done");
            spec.setFooterTemplate("<p>end</p>");
            // The instance and its emailSpec are saved before the schedule, because a schedule
            // that is due every second can run as soon as it is stored.
            EntityManagerFacade.mergePOJO(ti);
            TaskFacade.setTaskInstanceData(ti, "emailSpec", spec);
            EntityManagerFacade.mergePOJO(ts);
            String mail;
            try {
                mail = receiveMail(smtp);
            } finally {
                // The schedule is disabled in finally so that it stops coming due every second
                // even when receiving fails.
                TaskFacade.disableTask(TaskFacade.getPrimaryTaskSchedule(ti));
            }
            assertTrue(mail, mail.contains("Subject: Nightly report"));
            assertTrue(mail, mail.contains("all backups done"));
            // ended needs exactly one context, so a second run starting before the disable would
            // make this wait time out.
            assertEquals(TaskState.FINISHED, ended(ti).getState());
        } finally {
            smtp.close();
        }
    }
}
