/*
 * Extends the generic index entry with a file name payload and an optional child-node pointer,
 * laid out as a 16-byte header, the file name data, padding, and then an 8-byte sub-node reference
 * when the sub-node flag is set. An entry flagged as last carries no name. The buffer loader fills
 * the fields and leaves the checking to isValid. The stream loader checks the sizes as it reads
 * and throws FsException on a mismatch, then skips the rest of the record so that the stream ends
 * at the next entry.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.io.InputStream;

import mazz.i18n.annotation.I18NMessage;

public class NtfsFileNameIndexEntry extends NtfsIndexEntry {
	@I18NMessage("Filename attribute size mismatch.")
	public static final String FILENAME_ATTRIBUTE_SIZE_MISMATCH = "Errors.Blockstore.filename-attribute-size-mismatch";
	public static final int FLAG_HAS_SUB_NODE = INDEX_ENTRY_NODE;
	public static final int FLAG_LAST_ENTRY = INDEX_ENTRY_END;
	protected NtfsFileName fileName; 
	protected long subNode;
	
	public NtfsFileNameIndexEntry() {
		super();
	}
	
	public NtfsFileName getFileName() {
		return fileName;
	}

	public void setFileName(NtfsFileName fileName) {
		this.fileName = fileName;
	}

	public long getSubNode() {
		return subNode;
	}

	public void setSubNode(long subNode) {
		this.subNode = subNode;
	}
	/**
	 * The 16-byte header plus the payload, plus 8 bytes for the sub-node pointer when one is
	 * present.
	 */
	public int getDataSize(){
		int len = 16 + (int)getDataLength();
		if ((getFlags() & FLAG_HAS_SUB_NODE) != 0)
			len += 8;
		return len;
	}
	/**
	 * The record length may exceed the computed size only by 0 to 7 padding bytes.
	 */
	public boolean isValid(){
		if ((getRecordLength() - getDataSize()) > 7) //inode pointer is 8 bytes
			return false;
		if ((getRecordLength() - getDataSize()) < 0) 
			return false;
		
		if ((getFlags() & NtfsFileNameIndexEntry.FLAG_LAST_ENTRY) == 0){ //not a last entry, should be file name
			if(getFileName().isValid() == false){
				return false;
			}
		}
		// 66 + 512 = 578, so the payload must stay below the size of a 256-character name.
		if (getDataLength() >= (66 + 256 * 2)){ //dataLength size indicates length of file name, should be a valid file name
			return false;
		}
		return true;
	}
	@Override
	public void loadFromBuffer(byte [] buffer, int offset) throws FsException {
		super.loadFromBuffer(buffer, offset);
		if ((getFlags() & NtfsFileNameIndexEntry.FLAG_LAST_ENTRY) == 0){ //not a last entry, should be file name
			NtfsFileName fileName = new NtfsFileName();
			fileName.setFsUtils(getFsUtils());
			fileName.loadFromBuffer(buffer, offset + 0x10);
			setFileName(fileName);
		} else {
			setFileName(null);
		}
		if ((getFlags() & NtfsFileNameIndexEntry.FLAG_HAS_SUB_NODE) != 0 && (getDataLength() < (66 + 256 * 2))){
			// The sub-node reference occupies the last 8 bytes of the record, and only its low 48
			// bits are kept.
			setSubNode(getFsUtils().getU64(buffer, (int)(offset + getRecordLength() - 8)) & 0x0000FFFFFFFFFFFFl);
		}
	}
	@Override
	public void loadFromStream(InputStream stream) throws FsException, IOException {
		super.loadFromStream(stream);
		// index counts the bytes consumed since the start of the entry, beginning after the
		// 16-byte header that the superclass has already read.
		int index = 0x10;
		if ((getFlags() & NtfsFileNameIndexEntry.FLAG_LAST_ENTRY) == 0){ //not a last entry, should be file name
			NtfsFileName fileName = new NtfsFileName();
			fileName.setFsUtils(getFsUtils());
			fileName.loadFromStream(stream);
			if (fileName.getDataSize() != getDataLength())
				throw new FsException(FILENAME_ATTRIBUTE_SIZE_MISMATCH);
			setFileName(fileName);
		} else {
			stream.skip(getDataLength()); 
		}
		index += getDataLength();
		if ((getFlags() & NtfsFileNameIndexEntry.FLAG_HAS_SUB_NODE) != 0){
			// With a record length of 112 and a data length of 82, index is 98, so padding = 112 -
			// 8 - 98 = 6 and index ends at 112.
			int padding = (int)(getRecordLength() - 8 - index);
			if (padding > 7 || padding < 0)
				throw new FsException("Errors.Blockstore.index-entry-size-mismatch");
			stream.skip(padding);
			index += padding;
			byte [] buffer = new byte[8];
			for(int i = 0; i < buffer.length;){
				i += stream.read(buffer, i, buffer.length - i);
			}
			setSubNode(getFsUtils().getU64(buffer, 0) & 0x0000FFFFFFFFFFFFl);
			index += 8;
		}
		if ((getRecordLength() - index) > 7) //inode pointer is 8 bytes
			throw new FsException("Errors.Blockstore.index-entry-size-mismatch");
		if ((getRecordLength() - index) < 0)
			throw new FsException("Errors.Blockstore.index-entry-size-mismatch");
		// Skipping any remaining bytes leaves the stream at the start of the next entry.
		stream.skip(getRecordLength() - index);
	}
}
