/*
 * Stand-in for the i18nlog library's mazz.i18n.LoggerFactory, which no registry
 * serves: hands out localizing loggers that log through log4j.
 */
package mazz.i18n;

public class LoggerFactory {
    public enum LoggerType {
        LOG4J
    }

    /** log4j is the one logger type this stand-in has */
    public static void resetLoggerType(LoggerType type) {
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }
}
