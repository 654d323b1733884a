/*
 * Lets callers seek to any byte offset across a list of block pointers. Each block's starting
 * offset in the stream is precomputed as a running sum of block lengths, which also gives the
 * total size. Seek picks the last block starting at or before the target, sets the offset inside
 * it, and preloads it before recording the new position.
 */
package com.dalralin.backup.server.fs.io;

import java.io.IOException;
import java.util.List;

/**
 * Implements random access via Seek for a BlockPointerInputStream.
 *
 */
public class RandomAccessBPInputStream extends BlockPointerInputStream{
	
	protected long size;
	
	protected long position = 0;
	
	/**
	 * Entry i is the stream offset where block i begins; lengths 10 and 20 give {0, 10} and size
	 * 30.
	 */
	protected long[] bpStartOffsets;

	public RandomAccessBPInputStream(FSBlockReader reader, List<BlockPointer> blockPointers) {
		super(reader, blockPointers);
		this.calcSize();
	}
	
	public RandomAccessBPInputStream(RandomAccessBPInputStream is){
		super(is.reader, is.blocks);
		// Shares the source's offsets array instead of recomputing it; position restarts at zero.
		this.bpStartOffsets = is.bpStartOffsets;
		this.size = is.size;
	}
	
  //Create a new RandomAccessBPInputStream from a BlockPointerInputStream
	public RandomAccessBPInputStream(BlockPointerInputStream is){
		this(is.reader, is.blocks);
	}
	
	public long getSize() {
		return this.size;
	}

	protected void calcSize() {
		bpStartOffsets = new long[blocks.size()];
		this.size = 0;
		
		for(int i=0; i < bpStartOffsets.length; i++){
			BlockPointer bp = blocks.get(i);
			bpStartOffsets[i] = this.size;
			this.size += bp.getLength();
		}
	}

	public boolean supportsRandomAccess(){
		return true;
	}
	
	public synchronized int read(byte[] dst, int off, int len) throws IOException{
		
		int b = super.read(dst, off, len);
		
		// A -1 end-of-stream result leaves position unchanged.
		if (b > 0){
			this.position += b;
		}
		
		return b;
	}
	
	//Offset from beginning of stream.
	public long tell(){
		return this.position;
	}
	
	public void seek(long newPos) throws IOException {
		
		this.currentBuffer = null;
		this.isEOF = false;
		
		for(int i=bpStartOffsets.length-1; i >= 0; i--){
			
			if(bpStartOffsets[i] <= newPos){
				
				this.currentBlock = i;
				break;
			}
		}
		
		BlockPointer bp = blocks.get(this.currentBlock);
		
		// With offsets {0, 10}, target 15 selects block 1 at 5 bytes in, plus that pointer's own
		// offset.
		this.currentOffset = (newPos - this.bpStartOffsets[this.currentBlock] + bp.getOffset());
		
		byte[] buf = new byte[0];
		
		try{
			//Pre-load the block to make sure that it is valid
			super.read(buf, 0, 0);
		}
		catch(Exception ex){
			// On failure, position keeps its old value.
			return;
		}
		
		//Read succeeded, safe to set position
		this.position = newPos;
		
	}

}
