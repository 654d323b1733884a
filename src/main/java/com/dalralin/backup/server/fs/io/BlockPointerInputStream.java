package com.dalralin.backup.server.fs.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * An InputStream that reads data as disk blocks
 * defined by a List of {@link BlockPointer}
 *
 */
public class BlockPointerInputStream extends InputStream{
	
	protected List<BlockPointer> blocks;
	
	protected FSBlockReader reader;
	
	protected int currentBlock;
	
	/**
	 * -1 marks the zero-filled sparse buffer rather than a disk block.
	 */
	protected long currentBlockNum; //-1 for sparse
	
	/**
	 * Byte offset within the current pointer's block range, starting at that pointer's
	 * getOffset().
	 */
	protected long currentOffset;
	
	protected byte[] sparseBuffer;
	
	protected byte[] currentBuffer;
	
	protected boolean isEOF = false;
	
	protected byte[] zeroBuffer;

	/**
	 * 
	 * @param reader The FSBlockReader that will read the disk blocks.
	 * @param blocks The List of BlockPointers to read blocks from.
	 */
	public BlockPointerInputStream(FSBlockReader reader, List<BlockPointer> blocks){
		
		this.reader = reader;
		this.blocks = blocks;
		this.currentBlock = 0;
		this.currentOffset = 0;
		if (blocks.size() > 0){
			zeroBuffer = new byte[blocks.get(0).getBlockSize()];
		}
	}
	
	/**
	 * Returns an Iterator over the list of BlockPointers.
	 * @return an Iterator<BlockPointer>
	 */
	public Iterator<BlockPointer> getBlocks(){
		return this.blocks.iterator();
	}
	
	/**
	 * Indicates whether or not this InputStream supports random access
	 * via the seek method
	 * @return true if this InputStream supports seek
	 */
	public boolean supportsRandomAccess(){
		return false;
	}
	
	/**
	 * Return the current BlockPointer object
	 * @return the current BlockPointer object
	 */
	public synchronized BlockPointer getCurrentBlockPointer(){
		if (this.currentBlock == this.blocks.size())
			return null;
		return this.blocks.get(this.currentBlock);
	}
	
	/**
	 * Returns the offset relative to the beginning of the currentBlockPointer
	 * @return the offset relative to the beginning of the currentBlockPointer
	 */
	public synchronized long getCurrentBlockPointerOffset(){
		return currentOffset;
	}

	/**
	 * Reads stop at the end of the current block and of the current pointer, so they can be short
	 * and callers must loop. Once -1 has been returned, any further call throws EOFException.
	 */
	public synchronized int read(byte[] dst, int off, int len) throws IOException{
		
		if (this.isEOF){
			throw new EOFException();
		}
		
		//Are we at EOF?
		if (this.currentBlock == this.blocks.size()){
			this.isEOF = true;
			return -1;
		}
		
		//Get current block pointer
		BlockPointer bp = this.blocks.get(currentBlock);
	
		int blockSize = bp.getBlockSize();
		//If this is a new BP then set the offset
		if (this.currentOffset < bp.getOffset()){
			this.currentOffset = bp.getOffset();
		}
		
		//Find out which block we want in the pointer
		long requestedLocalBlockNumber;
		if (blockSize != 0){
			// For example, offset 5000 with 4096-byte blocks is local block 1, 904 bytes in.
			requestedLocalBlockNumber = this.currentOffset / blockSize;
		}
		else{
			requestedLocalBlockNumber = -1;
		}	
		
		//Load a block if needed
		if (this.currentBuffer == null || requestedLocalBlockNumber != this.currentBlockNum){
			
			if (blockSize != 0){
				// A pointer whose block size differs from the reader's would be read at the wrong
				// disk offsets, so it is refused.
				if (this.reader.getBlockSize() != blockSize){
					throw new IOException("Block size mismatch");
				}
				
				long blockNum = bp.getBlockNum() + requestedLocalBlockNumber;
				this.currentBuffer = this.reader.getBlock(blockNum);
			}
			else {
				//For sparse we need a 0 filled buffer
				if (this.sparseBuffer == null){
					// Never written, so it stays all zeros for every sparse block.
					this.sparseBuffer = new byte[this.reader.getBlockSize()];
				}
				this.currentBuffer = this.sparseBuffer;
			}
			
			this.currentBlockNum = requestedLocalBlockNumber;
		}
		
		// Sparse pointers have block size 0. The reader's size is used below so the modulo never
		// divides by zero.
		if (blockSize == 0){
			blockSize = this.reader.getBlockSize();
		}
		
		//Trim length to the end of the current block
		if (len > blockSize - (this.currentOffset % blockSize)){
			// Continuing the example, 4096 - 904 leaves at most 3192 bytes.
			len = blockSize - (int)(this.currentOffset % blockSize);
		}
		
		//Calculate the number of bytes left in this BlockPointer
		long remainingInPointer = bp.getOffset() + bp.getLength() - this.currentOffset;

		// Here b never exceeds the trimmed len. Offset 0 makes the next call start at the next
		// pointer's offset.
		if (len >= remainingInPointer){
			//We've reached the end of this pointer
			int b = (int)remainingInPointer;
			
			System.arraycopy(this.currentBuffer, (int)(this.currentOffset % blockSize), dst, off, b);
			
			this.currentBuffer = null;
			this.currentBlock++;
			this.currentOffset = 0;
			return b;
		}
		
		//Just copy and advance pointer
		System.arraycopy(this.currentBuffer, (int)(this.currentOffset % blockSize), dst, off, len);
		this.currentOffset += len;
		return len;

		
	}
	
	public synchronized int read(byte[] b) throws IOException{
		return this.read(b, 0, b.length);
	}
	
	/**
	 * Masks to 0..255 so a byte of 0xFF is not taken as the -1 end marker.
	 */
	public synchronized int read() throws IOException{
		byte[] buf = new byte[1];
		if (this.read(buf) == -1){
			return -1;
		}
		
		return (buf[0] & 0xFF);
		
	}

}
