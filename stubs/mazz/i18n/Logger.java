/*
 * Stand-in for the i18nlog library's mazz.i18n.Logger, which no registry serves:
 * logs the message of a key, with its arguments filled in, through log4j.
 */
package mazz.i18n;

import org.apache.log4j.Level;

public class Logger {
    private static boolean dumpLogKeys = false;
    private static boolean dumpStackTraces = true;

    private final org.apache.log4j.Logger log;

    Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static void setDumpLogKeys(boolean dump) {
        dumpLogKeys = dump;
    }

    public static void setDumpStackTraces(boolean dump) {
        dumpStackTraces = dump;
    }

    public String getMsgString(String key, Object... args) {
        return Msg.format(null, key, args);
    }

    private void log(Level level, Throwable t, String key, Object... args) {
        if (!log.isEnabledFor(level)) {
            return;
        }
        String message = getMsgString(key, args);
        if (dumpLogKeys) {
            message = "{" + key + "}" + message;
        }
        if (t != null && !dumpStackTraces) {
            message = message + " -> " + t;
            t = null;
        }
        log.log(level, message, t);
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public void trace(String key, Object... args) {
        log(Level.TRACE, null, key, args);
    }

    public void trace(Throwable t, String key, Object... args) {
        log(Level.TRACE, t, key, args);
    }

    public void debug(String key, Object... args) {
        log(Level.DEBUG, null, key, args);
    }

    public void debug(Throwable t, String key, Object... args) {
        log(Level.DEBUG, t, key, args);
    }

    public void info(String key, Object... args) {
        log(Level.INFO, null, key, args);
    }

    public void info(Throwable t, String key, Object... args) {
        log(Level.INFO, t, key, args);
    }

    public void warn(String key, Object... args) {
        log(Level.WARN, null, key, args);
    }

    public void warn(Throwable t, String key, Object... args) {
        log(Level.WARN, t, key, args);
    }

    public void error(String key, Object... args) {
        log(Level.ERROR, null, key, args);
    }

    public void error(Throwable t, String key, Object... args) {
        log(Level.ERROR, t, key, args);
    }

    public void fatal(String key, Object... args) {
        log(Level.FATAL, null, key, args);
    }

    public void fatal(Throwable t, String key, Object... args) {
        log(Level.FATAL, t, key, args);
    }
}
