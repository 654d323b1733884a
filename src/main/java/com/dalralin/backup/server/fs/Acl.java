/*
 * Access control list that can be returned as raw bytes.
 */
package com.dalralin.backup.server.fs;

public interface Acl {

	public byte[] getByteArray();
}
