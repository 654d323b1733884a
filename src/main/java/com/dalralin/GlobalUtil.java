/*
 * Holds the configuration directory, taken from the config.dir system property and defaulting to
 * "conf".
 */
package com.dalralin;

public abstract class GlobalUtil {
    public static String configDir = System.getProperty("config.dir");

    static {

        if (configDir == null) {
            configDir = "conf";
        }
    }
}
