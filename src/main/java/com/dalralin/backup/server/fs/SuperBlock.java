/*
 * Super block of a file system, handled through the generic DiskStructure contract.
 */
package com.dalralin.backup.server.fs;

public interface SuperBlock extends DiskStructure {
}
