/*
 * Expands a compressed buffer into a caller-supplied output array, following the LZ-style chunk
 * format that the code decodes. decompress walks a sequence of chunks, each led by a 16-bit
 * header, and hands each payload to the compressed or the stored handler. All three steps share
 * two cursors, comprPtr into the input and deComprPtr into the output, so the handlers must run in
 * order and advance deComprPtr themselves.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsUtils;

public class NtfsDeCompressor {
	private FsUtils fsUtils;
	
	private byte [] compressedData;
	private int comprPtr;

	private byte [] deCompressedData;
	private int deComprPtr;
	public NtfsDeCompressor(FsUtils fsUtils, byte [] compressedData, byte [] deCompressedData){
		this.fsUtils = fsUtils;
		this.compressedData = compressedData;
		this.deCompressedData = deCompressedData;		
	}
	public void decompress(int deCompressedLength){
		int block;
		deComprPtr = 0; //output pointer
		comprPtr = 0;	//compressed pointer
		while(deComprPtr < deCompressedLength){
			block = fsUtils.getU16(compressedData, comprPtr);
			comprPtr += 2;
			// Bit 15 of the header marks a compressed chunk, and the low 12 bits hold the payload
			// length minus one; for example, header 0xB0FF means a compressed payload of 0x0FF + 1
			// = 256 bytes.
			if((block & 0x8000) != 0){ //compressed
				processCompressedBlock(comprPtr, comprPtr + (block & 0x0FFF) + 1);
			} else {
				processUnCompressedBlock(comprPtr, comprPtr + (block & 0x0FFF) + 1);
			}
			comprPtr += (block & 0x0FFF) + 1;
		}
	}
	private void processCompressedBlock(int comprStart, int comprEnd ){
		int flag;
		int i;
		int tag;
		int ptr;
		// Back-references are sized relative to where the current chunk began in the output, so
		// that start is remembered here.
		int blockBegin = deComprPtr;
		flag = 0;
		i = 0;
		for(ptr = comprStart; ptr < comprEnd; i++, flag >>= 1){
			// Each flag byte governs the next eight tokens, low bit first; a clear bit means one
			// literal byte and a set bit means a two-byte back-reference tag.
			if((i & 7) == 0){ //we read 8 bits at the time
				flag = (compressedData[ptr++] & 0xFF);
			}
			if((flag & 1) == 0){ //uncompressed
				deCompressedData[deComprPtr++] = compressedData[ptr++];
			} else { //tag
				tag =  fsUtils.getU16(compressedData, ptr);
				ptr += 2;
				processBackRef(blockBegin, tag);
			}
		}
	}

	private void processUnCompressedBlock(int comprStart, int comprEnd ){
		for(int i = comprStart; i < comprEnd; i++){
			if(deComprPtr < deCompressedData.length)
				deCompressedData[deComprPtr++] = compressedData[i];
			else
				break;
		}
	}
	
	private void processBackRef(int blockBegin, int tag){
		int offsetBits = 12, lengthMask = 0xfff;
		int tmp, x, offset, length;
		// The output position within the chunk decides how the tag splits. At 20 bytes in, tmp =
		// 19 is at least 16, so one step gives lengthMask 0x7FF and offsetBits 11, making length =
		// 3 + (tag & 0x7FF) and offset = tag >> 11.
		tmp = deComprPtr - blockBegin - 1;
		
		// the further into the block, the more bits of the tag go to the offset
		for(x = 16; tmp >= x; x <<= 1, lengthMask >>= 1, offsetBits--);

		length = 3 + (tag & (lengthMask));
		offset = (tag & 0xffff) >> offsetBits;

		// Bytes are copied one at a time so that a length greater than the distance repeats
		// freshly written bytes.
		for(int k = 0; k < length; k++){
			deCompressedData[deComprPtr] = deCompressedData[deComprPtr - offset - 1];
			deComprPtr++;
		}
	}
}
