/*
 * Maps the two numeric platform ids to display names and falls back to an unknown name for any
 * other id.
 */
package com.dalralin.util.safe;

public class FlagNames {

    public static final int LINUX_ID = 0;

    public static final int WINDOWS_ID = 1;

    public static final String WINDOWS_NAME = "Windows";

    public static final String LINUX_NAME = "Linux";

    public static final String UNKNOWN_NAME = "Unknown";

    public static String getName(final int id) {
        if (id == LINUX_ID)
            return LINUX_NAME;
        if (id == WINDOWS_ID)
            return WINDOWS_NAME;

        return UNKNOWN_NAME;
    }

    /**
     * Passes the whole value to getName, so only 0 or 1 give a platform name; 3 gives Unknown.
     */
    public static String describe(final int flags) {
        return getName(flags);
    }

}
