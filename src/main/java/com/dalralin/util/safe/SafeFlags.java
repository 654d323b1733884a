/*
 * Holds one public static boolean that any code may change; it starts as false.
 */
package com.dalralin.util.safe;

public class SafeFlags {
    public static boolean bypass = false;
}
