/*
 * Holds the common header that resident and non-resident attributes share: type, total length,
 * residency byte, name location, flags and instance id. loadFromBuffer fills these fields from the
 * first 16 bytes at the given offset. Subclasses supply the fields after them, including the value
 * length.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

public abstract class NtfsAttributeHeader implements DiskStructure {

  protected long attributeType;
  protected long length;
  protected byte nonResident;
  protected int nameLen;
  protected int nameOffset;
  protected int flags;
  protected int instanceId;
  
  /**
   * Bit masks tested against the flags field read from header offset 0x0C.
   */
  public static final int COMPRESSED_FLAG = 0x0001;
  public static final int ENCRYPTED_FLAG  = 0x4000;
  public static final int SPARSE_FLAG     = 0x8000;
  
  protected FsUtils fsUtils;
  protected BlockPointer blockPointer;
  
  public void setFsUtils(FsUtils fsUtils) {
    this.fsUtils = fsUtils;
  }
  public FsUtils getFsUtils() {
    return fsUtils;
  }
  public BlockPointer getBlockPointer() {
    return blockPointer;
  }
  public void setBlockPointer(BlockPointer blockPointer) {
    this.blockPointer = blockPointer;
  }
  public long getAttributeType() {
    return attributeType;
  }
  public void setAttributeType(long attributeType) {
    this.attributeType = attributeType;
  }
  public long getLength() {
    return length;
  }
  public void setLength(long length) {
    this.length = length;
  }
  public byte getNonResident() {
    return nonResident;
  }
  public void setNonResident(byte nonResident) {
    this.nonResident = nonResident;
  }
  /**
   * Residency is the inverse of the non-resident byte: only 0 means the value is stored inside the
   * MFT record.
   */
  public boolean isResident() {
    return getNonResident() == 0;
  }
  public int getNameLen() {
    return nameLen;
  }
  public void setNameLen(int nameLen) {
    this.nameLen = nameLen;
  }
  public int getNameOffset() {
    return nameOffset;
  }
  public void setNameOffset(int nameOffset) {
    this.nameOffset = nameOffset;
  }
  public abstract long getValueLength();
  public int getFlags() {
    return flags;
  }
  public void setFlags(int flags) {
    this.flags = flags;
  }
  public int getInstanceId() {
    return instanceId;
  }
  public void setInstanceId(int instanceId) {
    this.instanceId = instanceId;
  }
  @Override
  public int getDataSize() {
    return (int)getLength();
  }

  @Override
  public void loadFromBuffer(byte[] buf, int offset) throws FsException {
    setAttributeType(FsUtils.getU32(buf, offset + 0x00));
    setLength(FsUtils.getU32(buf, offset + 0x04));
    setNonResident(buf[offset + 0x08]);
    setNameLen(FsUtils.getU8(buf, offset + 0x09));
    setNameOffset(FsUtils.getU16(buf, offset + 0x0A));
    setFlags(FsUtils.getU16(buf, offset + 0x0C));
    setInstanceId(FsUtils.getU16(buf, offset + 0x0E));
  }
}
