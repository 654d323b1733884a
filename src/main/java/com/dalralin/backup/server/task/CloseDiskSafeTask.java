/*
 * Declares an empty class with no members or behavior.
 */
package com.dalralin.backup.server.task;

public class CloseDiskSafeTask {}
