/*
 * Describes one volume: its path, device, drive type code, capacity and free bytes. getVolume
 * builds an instance holding only the path, lets the native ngetVolume fill it and turns its
 * return code into exceptions. Disks compare and sort by device name, ignoring case.
 */
package com.dalralin.nat;

import com.dalralin.util.NativeUtil;

import java.io.File;

public class NativeDisk implements Comparable<NativeDisk> {

	public static final int DRIVE_UNKNOWN = 0;
	public static final int DRIVE_NO_ROOT_DIR = 1;
	public static final int DRIVE_REMOVABLE = 2;
	public static final int DRIVE_FIXED = 3;
	public static final int DRIVE_REMOTE = 4;
	public static final int DRIVE_CDROM = 5;
	public static final int DRIVE_RAMDISK = 6;

	public String path;
	public String device;
	private boolean notFound;
	public int type;
	public long capacityBytes;
	public long freeBytes;

	public native int ngetVolume();

	public static NativeDisk getVolume(String path)
			throws NativeException, VolumeNotFoundException {
		int returnCode = -1;

		// Checked in Java before the native call, so a nonexistent path fails with the same
		// exception as native code 2 without calling into the library.
		if (!(new File(path)).exists()) {
			throw new VolumeNotFoundException("Path (" + path
					+ ") invalid or not found.");
		}
		
		NativeDisk returnDisk = new NativeDisk(path);
		returnCode = returnDisk.ngetVolume();

		// the native call returns 2 when the volume can not be found
		if(returnCode == 2){
			returnDisk.notFound = true;
			throw new VolumeNotFoundException("Path (" + path
					+ ") invalid or not found.");
		} else if (returnCode != 0) {
			throw new NativeException(
					"Error in native function (ngetVolume) returned ("
							+ returnCode + ")");
		}

		return returnDisk;
	}

	private NativeDisk() {
		// -1 marks a byte count the native call has not set; getUsageBytes tests for it.
		this.capacityBytes = -1;
		this.freeBytes = -1;
		this.notFound = false;
	}
	private NativeDisk(String path) {
		this();
		this.path = path;
	}

	/**
	 * @return unformatted bytes
	 */
	public long getCapacityBytes() {
		return this.capacityBytes;
	}

	/**
	 * @return unformatted bytes
	 */
	public long getUsageBytes() {
		// Example: capacity 1000 and free 400 give 600; if either is still -1 the result is -1.
		if (this.capacityBytes != -1 && this.freeBytes != -1) {
			return this.capacityBytes - this.freeBytes;
		} else {
			return -1;
		}
	}

	public String getPath() {
		return path;
	}
	/**
	 * @return unformatted bytes
	 */
	public long getFreeBytes() {
		return freeBytes;
	}

	public String getDevice() {
		return device;
	}

	public int getType() {
		return type;
	}

	public boolean isValidType() {
		if(this.type == NativeDisk.DRIVE_FIXED || this.type == NativeDisk.DRIVE_REMOTE)
			return true;
		return false;
		
	}

	public boolean isValid() {
		// Valid means a fixed or remote drive type and not flagged as not found.
		if(!this.isValidType() || this.notFound == true)
			return false;
		else
			return true;

	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof NativeDisk)) {
			return false;
		} else {
			// Devices are compared ignoring case, so both sides need a non-null device.
			return this.device.toLowerCase().equals(
					((NativeDisk) other).getDevice().toLowerCase());
		}
	}

	@Override
	public int compareTo(NativeDisk other) {
		// Uses the same case-insensitive device key as equals, so the sort order agrees with
		// equality.
		return this.getDevice().toLowerCase().compareTo(
				other.getDevice().toLowerCase());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		return result;
	}

	protected static String[] getJavaRoots() {
		int x = 0, len = 0;
		String[] array = null;
		File[] roots = File.listRoots();
		array = new String[roots.length];
		for (x = 0, len = roots.length; x < len; x++) {
			array[x] = roots[x].getAbsolutePath();
		}
		return array;
	}

	public static String[] listRoots() {
		String[] roots = null;

		// Windows uses the Java root list and Linux asks the native helper; on any other system
		// roots stays null and null is returned.
		if (NativeUtil.isWindows()) {
			roots = getJavaRoots();
		} else if (NativeUtil.isLinux()) {
			roots = LinuxVolumeUtil.listRoots();
		}
		return roots;
	}

}
