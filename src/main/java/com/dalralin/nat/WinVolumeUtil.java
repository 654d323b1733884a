package com.dalralin.nat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Windows drive letters.
 */
public class WinVolumeUtil {

	/**
	 * @return the drive letters no volume is mounted at, to map a network share to
	 */
	public static List<String> getAvailableDrives() {
		List<String> drives = new ArrayList<String>();
		for (char letter = 'C'; letter <= 'Z'; letter++) {
			String drive = letter + ":";
			if (!new File(drive + File.separator).exists()) {
				drives.add(drive);
			}
		}
		return drives;
	}
}
