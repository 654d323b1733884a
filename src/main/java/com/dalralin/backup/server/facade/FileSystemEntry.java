/*
 * Represents one file or directory in a listing with its path, size, directory flag, and access
 * and modify times in Java milliseconds. It can be built directly, from a server-side Inode, or
 * from a restore protocol FileInfo. The static converters turn POSIX seconds and Windows 100 ns
 * ticks into milliseconds, so every source ends up on the same scale. Ordering uses the path
 * alone, while equality and hashing use all five fields.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeUtil;
import com.dalralin.backup.server.net.RestoreProto;

public class FileSystemEntry implements Comparable<FileSystemEntry> {

	/**
	 * Number of 100 ns unit from 1601 January 1 to 1970 January 1 
	 */
	public final static long NTFS_TIME_OFFSET = 116444736000000000L;

	/**
	 * Converts seconds to milliseconds, e.g. 1700000000 becomes 1700000000000; inputs beyond
	 * Long.MAX_VALUE / 1000 wrap around silently.
	 */
	public static Long convertPOSIXTime2JavaTime(long posixTime) {
		return posixTime * 1000;
	}

	/**
	 * Shifts the tick count to the 1970 epoch, then divides the 100 ns ticks by 10000 to get
	 * milliseconds, truncating toward zero. For example, NTFS_TIME_OFFSET + 25000 gives 2, and
	 * times before 1970 give negative values.
	 */
	public static Long convertWindowsTime2JavaTime(long windowsTime) {
		return (windowsTime - NTFS_TIME_OFFSET) / 10000;
	}

	protected FileSystemEntry() {
	}

	/**
	 * Leaves the times and size null, which equals and hashCode treat as a value of their own.
	 */
	public FileSystemEntry(String filePath, Boolean isDirectory) {
		this();
		this.filePath = filePath;
		this.isDirectory = isDirectory;
	}

	public FileSystemEntry(String filePath, Inode inode) {
		this();
		this.filePath = filePath;
		this.accessTime = convertPOSIXTime2JavaTime(inode.getAccessTime());
		this.modifyTime = convertPOSIXTime2JavaTime(inode.getModifyTime());
		// 16384 is the directory file type (S_IFDIR)
		this.isDirectory = InodeUtil.getType(inode) == 16384;
		this.fileSize = inode.getSize();
	}

	/**
	 * Windows details win when both are present; with neither, both times are set to 0.
	 */
	public FileSystemEntry(RestoreProto.FileInfo fileInfo) {
		this.filePath = fileInfo.getFilePath();
		if (fileInfo.hasWindowsDetails()) {
			this.accessTime = convertWindowsTime2JavaTime(fileInfo.getWindowsDetails().getAccessTimeNt());
			this.modifyTime = convertWindowsTime2JavaTime(fileInfo.getWindowsDetails().getModifyTimeNt());
		} else if (fileInfo.hasLinuxDetails()) {
			this.accessTime = convertPOSIXTime2JavaTime(fileInfo.getLinuxDetails().getAccessTime());
			this.modifyTime = convertPOSIXTime2JavaTime(fileInfo.getLinuxDetails().getModifyTime());
		} else {
			this.accessTime = this.modifyTime = 0L;
		}
		// Any other file type counts as not a directory.
		this.isDirectory = fileInfo.getFileType() == RestoreProto.FileInfo.FileType.FT_DIRECTORY;
		this.fileSize = fileInfo.getFileSize();
	}

	/**
	 * File access time in Java time format
	 */
	protected Long accessTime;

	/**
	 * File modify time in Java time format
	 */
	protected Long modifyTime;

	protected String filePath;

	protected Boolean isDirectory;

	protected Long fileSize;

	public Long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(Long accessTime) {
		this.accessTime = accessTime;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Boolean getIsDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(Boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	public int compareTo(FileSystemEntry o) {
		if (o == null) {
			return 1;
		} else {
			return o.getFilePath().compareTo(filePath);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof FileSystemEntry)) {
			return false;
		}
		FileSystemEntry other = (FileSystemEntry) obj;
		if (other.filePath != null && filePath != null) {
			if (!other.filePath.equals(filePath)) {
				return false;
			}
		} else {
			if (other.filePath != filePath) {
				return false;
			}
		}
		if (other.accessTime != null && accessTime != null) {
			if (!other.accessTime.equals(accessTime)) {
				return false;
			}
		} else {
			if (other.accessTime != accessTime) {
				return false;
			}
		}

		if (other.modifyTime != null && modifyTime != null) {
			if (!other.modifyTime.equals(modifyTime)) {
				return false;
			}
		} else {
			if (other.modifyTime != modifyTime) {
				return false;
			}
		}

		if (other.isDirectory != null && isDirectory != null) {
			if (!other.isDirectory.equals(isDirectory)) {
				return false;
			}
		} else {
			if (other.isDirectory != isDirectory) {
				return false;
			}
		}

		if (other.fileSize != null && fileSize != null) {
			if (!other.fileSize.equals(fileSize)) {
				return false;
			}
		} else {
			if (other.fileSize != fileSize) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
		result = 31 * result + (accessTime != null ? accessTime.hashCode() : 0);
		result = 31 * result + (modifyTime != null ? modifyTime.hashCode() : 0);
		result = 31 * result + (isDirectory != null ? isDirectory.hashCode() : 0);
		result = 31 * result + (fileSize != null ? fileSize.hashCode() : 0);
		return result;
	}

}
