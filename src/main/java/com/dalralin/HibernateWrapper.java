/*
 * Passes the Hibernate configuration file path and the database user and password to
 * EntityManagerFacade when started, and tracks a started flag. The path defaults to
 * "/hibernate.cfg.xml" and is read only inside start, so setConfigFilePath must be called before
 * start to take effect. shutdown only clears the flag and releases nothing.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;

public class HibernateWrapper implements Wrapper {
    private static HibernateWrapper instance = null;
    private static final String NAME = "Object-Relational Mapping Service";
    private Boolean started = false;
    private String confFile;

    private HibernateWrapper() {
        confFile = "/hibernate.cfg.xml";
    }

    private void init() throws StartupException {
        try {
            EntityManagerFacade.setHibernateConfFile(confFile);
            EntityManagerFacade.setDBUser("r1derbyuser");
            EntityManagerFacade.setDBPass("DB_PASSWORD_PLACEHOLDER");
        } catch (Throwable t) {
            // Any Throwable, Errors included, is wrapped, and started stays false so a later start
            // call retries.
            throw new StartupException(t);
        }
    }

    public static synchronized HibernateWrapper getInstance() {
        if (instance == null) {
            instance = new HibernateWrapper();
        }
        return instance;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public synchronized void shutdown() throws ShutdownException {
        if (!started)
            return;

        setStarted(false);
    }

    @Override
    public synchronized void start() throws StartupException {
        // Synchronized with the flag, so a second call does not pass the settings again.
        if (started)
            return;

        init();

        setStarted(true);
    }

    @Override
    public Boolean isStarted() {
        return started;
    }

    private void setStarted(Boolean started) {
        this.started = started;
    }

    /**
     * A change after start has no effect until the wrapper is shut down and started again.
     */
    public void setConfigFilePath(String confFile) {
        this.confFile = confFile;
    }

    public String getConfigFilePath() {
        return this.confFile;
    }
}
