/*
 * Wraps an ACL byte buffer and returns that same array, shared rather than copied.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.Acl;

public class NtfsAcl implements Acl {

  private byte[] stream;
  
  
  public NtfsAcl(byte[] buffer) {
    stream = buffer;
  }

  @Override
  public byte[] getByteArray() {
    return stream;
  }

}
