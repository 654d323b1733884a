/*
 * Sets up the process-wide Velocity template engine behind one lazily created shared instance. The
 * constructor takes the cache and output-encoding settings from the server properties and keeps
 * the field defaults when that fails. start builds a Properties set for a file loader named "web"
 * and hands it to Velocity.init. The started flag makes repeated start or shutdown calls return
 * early. startTestPrep repeats start with a different template path.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.velocity.VelocityLogger;

import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class VelocityWrapper implements Wrapper {

    private static final String NAME = "Velocity Service";
    private static VelocityWrapper instance;
    private Boolean started = false;
    public final String VELOCITY_LOGGER = VelocityLogger.class.getName();
    public String defaultVelocityOutputEncoding = "ISO-8859-1";
    public boolean VELOCITY_CACHE = true;
    public final String VELOCITY_LOADER_CLASS = "org.apache.velocity.runtime.resource.loader.FileResourceLoader";
    /**
     * Read once from the velocity.dir system property when the instance is built, so set the
     * property before the first getInstance call; the default is ./conf.
     */
    public final String VELOCITY_TEMPLATES_PATH = System.getProperty("velocity.dir", "./conf");
    public final String VELOCITY_CHECK_INTERVAL = "2";
    public final String VELOCITY_TEMPLATE_LIBS = "global-includes.vm";
    VelocityContext ctx = new VelocityContext();
    String encoding = null;
    String templateName;

    public VelocityWrapper() {
        try {
            // If this read throws, the encoding line below is skipped too and both fields keep
            // their defaults; if only the second read throws, the cache setting still applies.
            this.VELOCITY_CACHE = ServerFacade.getServerProperties().isVelocityCacheEnabled();
            this.defaultVelocityOutputEncoding = ServerFacade.getServerProperties().getVelocityDefaultOutputEncoding();
        } catch (Exception e) {
            // Server properties unavailable; keep the defaults
        }

    }

    public String getName() {
        return NAME;
    }

    public Boolean isStarted() {
        return started;
    }

    /**
     * Only clears the flag and leaves the Velocity runtime initialized, so a later start calls
     * Velocity.init again with the same properties.
     */
    public synchronized void shutdown() throws ShutdownException {
        if (!started) {
            return;
        }

        started = false;
    }

    public synchronized void start() throws StartupException {
        if (started) {
            return;
        }

        Properties vp = new Properties();
        vp.setProperty("resource.loader", "web");
        vp.setProperty("runtime.log.logsystem.class", VELOCITY_LOGGER);
        vp.setProperty("velocimacro.library", VELOCITY_TEMPLATE_LIBS);
        vp.setProperty("web.resource.loader.modificationCheckInterval", VELOCITY_CHECK_INTERVAL);
        vp.setProperty("web.resource.loader.class", VELOCITY_LOADER_CLASS);
        vp.setProperty("web.resource.loader.path", VELOCITY_TEMPLATES_PATH);
        vp.setProperty("directive.foreach.counter.initial.value", "0");
        // With caching on, the loader caches templates and the macro library is not reloaded; with
        // it off, both are set to reload from disk, which suits editing templates while running.
        if (VELOCITY_CACHE) {
            vp.setProperty("velocimacro.library.autoreload", "false");
            vp.setProperty("web.resource.loader.cache", "true");
        } else {
            vp.setProperty("velocimacro.library.autoreload", "true");
            vp.setProperty("web.resource.loader.cache", "false");
        }
        try {
            Velocity.init(vp);
        } catch (Exception e) {
            // started stays false here, so a later start call runs the whole setup again.
            throw new StartupException(e);
        }

        started = true;
    }

    public void startTestPrep() throws StartupException {
        if (started) {
            return;
        }

        Properties vp = new Properties();
        vp.setProperty("resource.loader", "web");
        vp.setProperty("runtime.log.logsystem.class", VELOCITY_LOGGER);
        vp.setProperty("velocimacro.library", VELOCITY_TEMPLATE_LIBS);
        vp.setProperty("web.resource.loader.modificationCheckInterval", VELOCITY_CHECK_INTERVAL);
        vp.setProperty("web.resource.loader.class", VELOCITY_LOADER_CLASS);
        // This template path is the only setting that differs from start, and it ignores
        // velocity.dir.
        vp.setProperty("web.resource.loader.path", "./templates");
        vp.setProperty("directive.foreach.counter.initial.value", "0");
        if (VELOCITY_CACHE) {
            vp.setProperty("velocimacro.library.autoreload", "false");
            vp.setProperty("web.resource.loader.cache", "true");
        } else {
            vp.setProperty("velocimacro.library.autoreload", "true");
            vp.setProperty("web.resource.loader.cache", "false");
        }
        try {
            Velocity.init(vp);
        } catch (Exception e) {
            throw new StartupException(e);
        }

        started = true;
    }

    /**
     * Synchronized so that concurrent first calls all receive the same object.
     */
    public static synchronized VelocityWrapper getInstance() {
        if(instance == null)
            instance = new VelocityWrapper();
        return instance;
    }

    public String getDefaultVelocityOutputEncoding() {
        return defaultVelocityOutputEncoding;
    }
}
