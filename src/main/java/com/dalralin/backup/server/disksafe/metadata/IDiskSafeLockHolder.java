/*
 * Supplies locks for each disk safe path: a read-write lock per recovery point, one exclusive
 * writer lock, and a read-write lock over the whole safe. DiskSafeManager implements it.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public interface IDiskSafeLockHolder {
	public ReadWriteLock getRPLock(File diskSafePath, long recoveryPointID);

	public Lock getDiskSafeOneWriterLock(File diskSafePath);

	public ReadWriteLock getDiskSafeBigReadWriteLock(File diskSafePath);

}
