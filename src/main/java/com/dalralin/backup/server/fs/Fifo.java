/*
 * Marker type for FIFO objects in a file system.
 */
package com.dalralin.backup.server.fs;

public interface Fifo extends FsObject {
}
