/*
 * An interface with no members, usable only as a marker type.
 */
package com.dalralin.backup.server.task;

public interface ITaskInfo {

}
