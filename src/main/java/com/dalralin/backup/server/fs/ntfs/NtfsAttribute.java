/*
 * Models one attribute of an MFT record as a readable data stream, and builds the right resident
 * or non-resident subclass from raw record bytes. createFromBuffer is the entry point. It picks
 * the subclass from the non-resident byte and injects the shared reader, block pointer and owning
 * record. It then lets the subclass parse its header, stores the header length on the block
 * pointer and decodes the attribute name. The type codes are compared against the header type to
 * tell data streams from metadata and to build stream names.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.DataStream;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.FSBlockReader;

public abstract class NtfsAttribute implements DataStream {
  
  protected FsUtils fsUtils;
  protected BlockPointer blockPointer;
  protected FSBlockReader blockReader;
  protected NtfsAttributeHeader header;
  protected NtfsMFTRecord mftRecord;
  protected String name;
  
  public static final int UNUSED                  = 0x00000000;
  public static final int STANDARD_INFORMATION    = 0x00000010;
  public static final int ATTRIBUTE_LIST          = 0x00000020;
  public static final int FILE_NAME               = 0x00000030;
  public static final int OBJECT_ID               = 0x00000040;
  public static final int SECURITY_DESCRIPTOR     = 0x00000050;
  public static final int VOLUME_NAME             = 0x00000060;
  public static final int VOLUME_INFORMATION      = 0x00000070;
  public static final int DATA                    = 0x00000080;
  public static final int INDEX_ROOT              = 0x00000090;
  public static final int INDEX_ALLOCATION        = 0x000000A0;
  public static final int BITMAP                  = 0x000000B0;
  public static final int REPARSE_POINT           = 0x000000C0;
  public static final int EA_INFORMATION          = 0x000000D0;
  public static final int EA                      = 0x000000E0;
  public static final int ATTR_DATA               = DATA;
  public static final int ATTR_INDEX_ROOT         = INDEX_ROOT;
  public static final int ATTR_INDEX_ALLOCATION   = INDEX_ALLOCATION;
  public static final int ATTR_BITMAP             = BITMAP;
  public static final int PROPERTY_SET            = 0x000000F0;
  public static final int LOGGED_UTILITY_STREAM   = 0x00000100;
  
  protected NtfsAttribute() {}
  /**
   * Shallow copy: the new attribute shares the same reader, block pointer, header and record
   * objects as the source, so a change to any of them is seen by both.
   */
  protected NtfsAttribute(NtfsAttribute attribute) {
    fsUtils = attribute.fsUtils;
    blockPointer = attribute.blockPointer;
    blockReader = attribute.blockReader;
    header = attribute.header;
    mftRecord = attribute.mftRecord;
    name = attribute.name;
  }
  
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
  public NtfsAttributeHeader getHeader() {
    return header;
  }
  public void setHeader(NtfsAttributeHeader header) {
    this.header = header;
  }
  public FSBlockReader getBlockReader() {
    return blockReader;
  }
  public void setBlockReader(FSBlockReader blockReader) {
    this.blockReader = blockReader;
  }
  public NtfsMFTRecord getMftRecord() {
    return mftRecord;
  }
  public void setMftRecord(NtfsMFTRecord mftRecord) {
    this.mftRecord = mftRecord;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  
  public long getType() {
    return getHeader().getAttributeType();
  }
  
  /**
   * Decodes UTF-16 little-endian code units, two bytes per char, starting at the header's name
   * offset measured from the attribute start; a name length of 0 gives an empty string, and length
   * 4 at offset 0x18 reads bytes offset+0x18 through offset+0x1F.
   */
  protected void loadNameFromBuffer(NtfsAttributeHeader header, byte [] buf, int offset) {
    char [] charName = new char [header.getNameLen()];
    int nameOff = header.getNameOffset();
    nameOff += offset;
    for (int i=0; i < charName.length; i++) {
      charName[i] = (char) ((buf[nameOff+i*2] & 0xFF) | (buf[nameOff+(i*2)+1] & 0xFF) << 8);
    }
    this.name = new String(charName);
  }
  
  public abstract void loadFromBuffer(byte [] buf, int offset) throws FsException;
  
  public static NtfsAttribute createFromBuffer(FsUtils fsUtils, 
      BlockPointer blockPointer, FSBlockReader blockReader, 
      NtfsMFTRecord mftRecord, byte [] buf, int offset) throws FsException {
    NtfsAttribute attribute;
    // Byte 0x08 of the common attribute header is the non-resident flag; any non-zero value
    // selects the non-resident subclass.
    if (buf[offset+8] != 0) {
      attribute = new NtfsNonResidentAttribute();
    } else {
      attribute = new NtfsResidentAttribute();
    }
    
    attribute.setFsUtils(fsUtils);
    attribute.setBlockPointer(blockPointer);
    attribute.setBlockReader(blockReader);
    attribute.setMftRecord(mftRecord);

    // Subclass parsing fills in the header, and every later step here depends on it, including the
    // name decode, which takes its length and offset from the header.
    attribute.loadFromBuffer(buf, offset);
    // The passed-in block pointer is changed in place, so the caller's object also ends up with
    // this attribute's total length.
    blockPointer.setLength(attribute.getHeader().getLength());
    attribute.setBlockPointer(blockPointer);
    // XXX This isn't the greatest way to do this, but it will work
    attribute.loadNameFromBuffer(attribute.getHeader(), buf, offset);
    return attribute;
  }
  
  @Override
  public int getStreamType() {
    // Only the DATA type code counts as a data stream; every other type is reported as metadata.
    if (getType() == DATA) {
      return STREAM_TYPE_DATA;
    } else {
      return STREAM_TYPE_META;
    }
  }
  
  @Override
  public String getStreamName() {
    if (getType() == DATA) {
      return getName();
    } else {
      // Non-data attributes get a hex type prefix so equal names stay distinct across types; for
      // example, type 0x90 named $I30 gives 90|$I30.
      return Long.toHexString(getType()) + "|" + getName();
    }
  }


}
