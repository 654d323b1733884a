/*
 * Sends Velocity's log messages to a log4j logger, mapping each Velocity level to the log4j level
 * of the same name.
 */
package com.dalralin.backup.server.velocity;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Velocity's log (runtime.log.logsystem.class, see VelocityWrapper) over log4j.
 */
public class VelocityLogger implements LogChute {

    private static final Logger logger = Logger.getLogger(VelocityLogger.class);

    /**
     * Nothing to set up, since the log4j logger is created when the class loads.
     */
    public void init(RuntimeServices rs) throws Exception {
    }

    /**
     * TRACE, DEBUG, INFO and WARN map one to one; ERROR and any level not listed become
     * Level.ERROR.
     */
    private static Level toLevel(int level) {
        switch (level) {
        case TRACE_ID:
            return Level.TRACE;
        case DEBUG_ID:
            return Level.DEBUG;
        case INFO_ID:
            return Level.INFO;
        case WARN_ID:
            return Level.WARN;
        default:
            return Level.ERROR;
        }
    }

    public void log(int level, String message) {
        logger.log(toLevel(level), message);
    }

    public void log(int level, String message, Throwable t) {
        logger.log(toLevel(level), message, t);
    }

    /**
     * Velocity asks this before it builds a message, so the answer follows log4j's configured
     * level for this logger.
     */
    public boolean isLevelEnabled(int level) {
        return logger.isEnabledFor(toLevel(level));
    }
}
