/*
 * Holds one NTFS file name attribute, decoded either from a byte array at an offset or from a
 * stream. Both loaders read a 66-byte fixed part holding the parent reference, four NT timestamps,
 * the sizes, the flags, the name length and the name type, followed by the name as little-endian
 * UTF-16. Timestamps are kept raw and converted to seconds on request. isValid applies
 * plausibility checks, and the buffer loader uses it to decide whether to decode the name at all.
 * setFsUtils must be called before loading, since every field is read through it.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import java.io.IOException;
import java.io.InputStream;

public class NtfsFileName {
	protected long parentDir;
	protected long creationTimeNT;
	protected long modifyTimeNT;
	protected long changeTimeNT;
	protected long accessTimeNT;
	protected long allocatedSize;
	protected long realSize;
	protected long fileAttrFlags;
	protected long reparseTag;
	protected int eaSize;
	protected int nameLen;
	protected int nameType;
	protected String name;
	private FsUtils fsUtils;

	/**
	 * NT times count 100-nanosecond units; this is 369 years of 365 days plus 89 leap days, at 24
	 * * 3600 * 10,000,000 units per day.
	 */
	private static final long NTFS_TIME_OFFSET = ((long)369 * 365 + 89) * 24 * 3600 * 10000000;

	public static final int FILE_ATTR_READONLY = 1;
	public static final int FILE_ATTR_HIDDEN = 2;
	public static final int FILE_ATTR_SYSTEM = 4;
	public static final int FILE_ATTR_DIRECTORY = 16;
	public static final int FILE_ATTR_ARCHIVE = 32;
	public static final int FILE_ATTR_DEVICE = 64;
	public static final int FILE_ATTR_NORMAL = 128;
	public static final int FILE_ATTR_TEMPORARY = 256;
	public static final int FILE_ATTR_SPARSE = 512;
	public static final int FILE_ATTR_REPARSE_POINT = 1024;
	public static final int FILE_ATTR_COMPRESSED = 2048;
	public static final int FILE_ATTR_OFFLINE = 4096;
	public static final int FILE_ATTR_NOT_CONTEXT_INDEXED = 8192;
	public static final int FILE_ATTR_ENCRYPTED = 16384;
	
	public static final int FILE_NAME_POSIX = 0x00;
	public static final int FILE_NAME_WIN32 = 0x01;
	public static final int FILE_NAME_DOS = 0x02;

	public void setFsUtils(FsUtils fsUtils) {
		this.fsUtils = fsUtils;
	}
	public FsUtils getFsUtils() {
		return fsUtils;
	}
	/**
	 * The 66 fixed bytes plus two bytes per UTF-16 unit; for example, nameLen 8 gives 66 + 16 =
	 * 82.
	 */
	public int getDataSize(){
		return 66 + (2 * getNameLen());
	}
	public long getParentDir() {
		return parentDir;
	}
	public void setParentDir(long parentDir) {
		this.parentDir = parentDir;
	}
	public long getCreationTimeNT() {
		return creationTimeNT;
	}
	public void setCreationTimeNT(long creationTimeNT) {
		this.creationTimeNT = creationTimeNT;
	}
	public long getModifyTimeNT() {
		return modifyTimeNT;
	}
	public void setModifyTimeNT(long modifyTimeNT) {
		this.modifyTimeNT = modifyTimeNT;
	}
	public long getModifyTime(){
		// Subtracting the offset and dividing by 10,000,000 gives whole seconds since the Unix
		// epoch, the same conversion used by the other time getters.
		return (getModifyTimeNT() - NTFS_TIME_OFFSET) / 10000000;
	}
	public long getChangedTimeNT() {
		return changeTimeNT;
	}
	public void setChangedTimeNT(long changeTimeNT) {
		this.changeTimeNT = changeTimeNT;
	}
	public long getChangedTime(){
		return (getChangedTimeNT() - NTFS_TIME_OFFSET) / 10000000;
	}
	public long getAccessTimeNT() {
		return accessTimeNT;
	}
	public void setAccessTimeNT(long accessTimeNT) {
		this.accessTimeNT = accessTimeNT;
	}
	public long getAccessTime(){
		return (getAccessTimeNT() - NTFS_TIME_OFFSET) / 10000000;
	}
	public long getAllocatedSize() {
		return allocatedSize;
	}
	public void setAllocatedSize(long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}
	public long getRealSize() {
		return realSize;
	}
	public void setRealSize(long realSize) {
		this.realSize = realSize;
	}
	public long getFileAttrFlags() {
		return fileAttrFlags;
	}
	public void setFileAttrFlags(long fileAttrFlags) {
		this.fileAttrFlags = fileAttrFlags;
	}
	public long getReparseTag() {
		return reparseTag;
	}
	public void setReparseTag(long reparseTag) {
		this.reparseTag = reparseTag;
	}
	public int getEaSize() {
		return eaSize;
	}
	public void setEaSize(int eaSize) {
		this.eaSize = eaSize;
	}
	public int getNameLen() {
		return nameLen;
	}
	public void setNameLen(int nameLen) {
		this.nameLen = nameLen;
	}
	public int getNameType() {
		return nameType;
	}
	public void setNameType(int nameType) {
		this.nameType = nameType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isValid(){
		// 100 years of 365 days in seconds, which is 3,153,600,000.
		long maxTime = 86400L * 365 * 100;
		// No timestamp may be earlier than creation, and each converted time must fall between the
		// epoch and about 100 years after it.
		if (getCreationTimeNT() > getModifyTimeNT()){
			return false;
		}
		if (getCreationTimeNT() > getChangedTimeNT()){
			return false;
		}
		if (getCreationTimeNT() > getAccessTimeNT()){
			return false;
		}
		if (getModifyTime() < 0 || getModifyTime() > maxTime){
			return false;
		}
		if (getChangedTime() < 0 || getChangedTime() > maxTime){
			return false;
		}
		if (getAccessTime() < 0 || getAccessTime() > maxTime){
			return false;
		}
		if (getNameType() > 3){
			return false;
		}
		return true;
	}
	public void loadFromBuffer(byte [] buffer, int offset) throws FsException{
		// The mask keeps the low 48 bits of the parent reference and drops its upper 16 bits.
		setParentDir(fsUtils.getU64(buffer, offset + 0) & 0x0000FFFFFFFFFFFFl);
		setCreationTimeNT(fsUtils.getU64(buffer, offset + 8));
		setModifyTimeNT(fsUtils.getU64(buffer, offset + 16));
		setChangedTimeNT(fsUtils.getU64(buffer, offset + 24));
		setAccessTimeNT(fsUtils.getU64(buffer, offset + 32));
		setAllocatedSize(fsUtils.getU64(buffer, offset + 40));
		setRealSize(fsUtils.getU64(buffer, offset + 48));
		setFileAttrFlags(fsUtils.getU32(buffer, offset + 56));
		setReparseTag(fsUtils.getU32(buffer, offset + 60));
		setEaSize(fsUtils.getU16(buffer, offset + 60));
		setNameLen(fsUtils.getU8(buffer, offset + 64));
		setNameType(fsUtils.getU8(buffer, offset + 65));
		// The name is cleared first, so a record that fails isValid leaves null rather than a name
		// from an earlier load.
		name = null;
		if (isValid()){
			char [] chars = new char[getNameLen()];
			// 0x42 is 66, the end of the fixed part, where the name characters begin.
			offset += 0x42;
			for(int i = 0; i < chars.length; i++){
				// Each character is rebuilt from two bytes with the low byte first.
				chars[i] = (char)((buffer[offset + i * 2] & 0x00FF) | ((buffer[offset + i * 2 + 1] & 0x00FF) << 8) ); 
			}
			name = new String(chars);
		}
	}
	public void loadFromStream(InputStream stream) throws FsException, IOException {
		byte [] buffer = new byte[0x42];
		// InputStream.read may return fewer bytes than asked for, so reading repeats until the
		// buffer is full.
		for(int i = 0; i < buffer.length;){
			i += stream.read(buffer, i, buffer.length - i);
		}
		setParentDir(fsUtils.getU64(buffer, 0) & 0x0000FFFFFFFFFFFFl);
		setCreationTimeNT(fsUtils.getU64(buffer, 8));
		setModifyTimeNT(fsUtils.getU64(buffer, 16));
		setChangedTimeNT(fsUtils.getU64(buffer, 24));
		setAccessTimeNT(fsUtils.getU64(buffer, 32));
		setAllocatedSize(fsUtils.getU64(buffer, 40));
		setRealSize(fsUtils.getU64(buffer, 48));
		setFileAttrFlags(fsUtils.getU32(buffer, 56));
		setReparseTag(fsUtils.getU32(buffer, 60));
		setEaSize(fsUtils.getU16(buffer, 60));
		setNameLen(fsUtils.getU8(buffer, 64));
		setNameType(fsUtils.getU8(buffer, 65));
		// Unlike loadFromBuffer, this path runs no isValid check and always decodes the name.
		buffer = new byte[getNameLen() * 2];
		for(int i = 0; i < buffer.length;){
			i += stream.read(buffer, i, buffer.length - i);
		}
		char [] chars = new char[getNameLen()];
		int offset = 0;
		for(int i = 0; i < chars.length; i++){
			chars[i] = (char)((buffer[offset + i * 2] & 0x00FF) | ((buffer[offset + i * 2 + 1] & 0x00FF) << 8) ); 
		}
		name = new String(chars);
	}
}
