/*
 * Parses one variable-length attribute list entry from a stream. A fixed 26-byte part holds type,
 * entry length, name length and offset, lowest VCN, MFT reference and instance; the rest of the
 * entry holds the UTF-16 name. The stream is left at the start of the next entry, which
 * NtfsAttributeList relies on when it reads entries back to back.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import java.io.IOException;
import java.io.InputStream;

public class NtfsAttributeListEntry {
  
  protected long attributeType;
  protected int length;
  protected int nameLength;
  protected int nameOffset;
  protected long lowestVCN;
  protected long mftEntry;
  protected int instance;
  String name;
  
  private FsUtils fsUtils;

  public long getAttributeType() {
    return attributeType;
  }

  public void setAttributeType(long attributeType) {
    this.attributeType = attributeType;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public int getNameLength() {
    return nameLength;
  }

  public void setNameLength(int nameLength) {
    this.nameLength = nameLength;
  }

  public int getNameOffset() {
    return nameOffset;
  }

  public void setNameOffset(int nameOffset) {
    this.nameOffset = nameOffset;
  }

  public long getLowestVCN() {
    return lowestVCN;
  }

  public void setLowestVCN(long lowestVCN) {
    this.lowestVCN = lowestVCN;
  }

  public long getMftEntry() {
    return mftEntry;
  }

  public void setMftEntry(long mftEntry) {
    this.mftEntry = mftEntry;
  }

  public int getInstance() {
    return instance;
  }

  public void setInstance(int instance) {
    this.instance = instance;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public void setFsUtils(FsUtils fsUtils) {
    this.fsUtils = fsUtils;
  }
  
  public FsUtils getFsUtils() {
    return fsUtils;
  }
  
  public void loadFromStream(InputStream stream)
                   throws FsException, IOException {
    byte[] buffer1 = new byte[26];
    int totalRead = 0;
    int len = buffer1.length;
    // Loops until all 26 bytes arrive because one read may return fewer.
    while (totalRead < len) {
      int read = stream.read(buffer1, totalRead, len - totalRead);
      if (read == 0)
        continue;
      totalRead += read;
    }
    
    setAttributeType(FsUtils.getU32(buffer1, 0));
    setLength(FsUtils.getU16(buffer1, 0x04));
    setNameLength(FsUtils.getU8(buffer1, 0x06));
    setNameOffset(FsUtils.getU8(buffer1, 0x07));
    setLowestVCN(FsUtils.getU64(buffer1, 0x08));
    // Keeps only the low 48 bits of the 64-bit reference and drops the top 16, leaving the MFT
    // record number.
    setMftEntry(0x00000000FFFFFFFFFFFFL & FsUtils.getU64(buffer1, 0x10));
    setInstance(FsUtils.getU16(buffer1, 0x18));
    
    // Reads the rest of the entry, including any padding after the name, so the stream ends
    // exactly at the next entry; this requires a length of at least 26.
    byte[] buffer2 = new byte[getLength() - 26];
    totalRead = 0;
    len = buffer2.length;
    while (totalRead < len) {
      int read = stream.read(buffer2, totalRead, len - totalRead);
      if (read == 0)
        continue;
      totalRead += read;
    }

    char[] charName = new char[getNameLength()];
    // The name offset counts from the entry start, so 26 is subtracted to index buffer2; offset 26
    // with name length 4 reads buffer2[0] through buffer2[7].
    int nameOff = getNameOffset() - 26;
    for (int i=0; i < charName.length; i++) {
      charName[i] = (char) ((   buffer2[nameOff + (i * 2)] & 0xFF)
                       | (     buffer2[nameOff + (i * 2) + 1] & 0xFF) << 8);
    }
    this.setName(new String(charName));
  }
}
