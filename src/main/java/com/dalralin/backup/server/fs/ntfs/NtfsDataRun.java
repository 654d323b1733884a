/*
 * Decodes one data-run entry of a non-resident attribute into a BlockPointer. The header byte's
 * low nibble gives the byte count of the cluster count, and its high nibble gives the byte count
 * of the signed LCN delta, which is added to the previous run's LCN.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.io.BlockPointer;

public class NtfsDataRun {
  
  protected BlockPointer blockPointer = null;

  protected long size;
  protected long currentLCN;
  
  
  public NtfsDataRun(byte[] fullVal, int offset, long parentLCN, int clustersize) {
    long lcnDelta = 0;
    long clusters = 0;
    int nxtOffset = 0;
    
    // A zero header byte ends the run list; size stays 0 and blockPointer stays null.
    if (fullVal[offset] == 0)
      return;
    
    int lcnDeltaBytes = (fullVal[offset] >> 4) & 0xF;
    int clusterNum = (fullVal[offset]) & 0xF;
    // Each byte is pushed into the top of the value while the rest shift down, so after the
    // padding shifts the first byte read ends up lowest; the final arithmetic shifts sign-extend
    // the delta. For example, bytes 21 10 00 01 give 16 clusters, a delta of 256 and a size of 4.
    for (int i=0; i<clusterNum; i++) {
      clusters = (clusters >> 8) & 0xFFFFFFFFFFFFFFL;
      clusters |= ((long)(fullVal[offset+i+1] & 0xFF)) << 56;
      nxtOffset++;
    }
    for (int i=nxtOffset; i<8; i++) {
      clusters = clusters >> 8;
    }
    nxtOffset = 0;
    for (int i=0; i<lcnDeltaBytes; i++) {
      lcnDelta = (lcnDelta >> 8) & 0xFFFFFFFFFFFFFFL;
      lcnDelta |= ((long)(fullVal[offset+i+1+clusterNum] & 0xFF)) << 56;
      nxtOffset++;
    }
    for (int i=nxtOffset; i<8; i++) {
      lcnDelta = lcnDelta >> 8;
    }

    setSize(lcnDeltaBytes + clusterNum + 1);
    setCurrentLCN(parentLCN + lcnDelta);
    blockPointer = new BlockPointer();
    blockPointer.setBlockNum(getCurrentLCN());
    blockPointer.setOffset(0);
    blockPointer.setLength(clusters * clustersize);
    blockPointer.setBlockSize(clustersize);
    // A run with no delta bytes is sparse and is marked by block size 0.
    if (lcnDeltaBytes == 0)
      blockPointer.setBlockSize(0);
  }
  
  public BlockPointer getBlockPointer() {
    return blockPointer;
  }

  public void setBlockPointer(BlockPointer blockPointer) {
    this.blockPointer = blockPointer;
  }
  
  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getCurrentLCN() {
    return currentLCN;
  }

  public void setCurrentLCN(long currentLCN) {
    this.currentLCN = currentLCN;
  }

}
