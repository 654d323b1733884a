/*
 * Common type for every object that getObject builds from an inode.
 */
package com.dalralin.backup.server.fs;

public interface FsObject {
}
