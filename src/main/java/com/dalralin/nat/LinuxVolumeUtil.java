/*
 * Lists Linux mount roots by handing an empty Vector to the native nlistRoots to fill, then
 * sorting the entries and copying them into a String array.
 */
package com.dalralin.nat;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LinuxVolumeUtil {

	public native int nlistRoots(List drives);

	public static String[] listRoots() {
		List drives = null;
		String[] roots = null;
		int index = 0;
		
		drives = new Vector();

		// Do the native call
		new LinuxVolumeUtil().nlistRoots(drives);

		Collections.sort(drives);
		roots = new String[drives.size()];
		for (Iterator <String>iter = drives.iterator(); iter.hasNext();) {
			roots[index++] = iter.next();
		}

		return roots;
	}

}
