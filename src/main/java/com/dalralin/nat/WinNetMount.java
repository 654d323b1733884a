/*
 * Mounts a network share to a local name through the native nnetMount and maps its numeric return
 * codes to text. netMount creates a throwaway instance for the native call and turns the codes for
 * internal error and bad device type into NativeException. It returns every other code, failures
 * included, to the caller. errorString looks a code up in a table filled by the static initializer
 * when the class is initialized.
 */
package com.dalralin.nat;

import java.util.HashMap;
import java.util.Map;

public class WinNetMount {

	/**
	 * Return codes of the native mount call
	 */

	public static final int INTERNAL_ERROR = -1;
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_ACCESS_DENIED = 5;
	public static final int ERROR_BAD_DEV_TYPE = 66;
	public static final int ERROR_BAD_NET_NAME = 67;
	public static final int ERROR_ALREADY_ASSIGNED = 85;
	public static final int ERROR_INVALID_PASSWORD = 86;
	public static final int ERROR_BUSY = 170;
	public static final int ERROR_BAD_DEVICE = 1200;
	public static final int ERROR_DEVICE_ALREADY_REMEMBERED = 1202;
	public static final int ERROR_NO_NET_OR_BAD_PATH = 1203;
	public static final int ERROR_BAD_PROVIDER = 1204;
	public static final int ERROR_CANNOT_OPEN_PROFILE = 1205;
	public static final int ERROR_BAD_PROFILE = 1206;
	public static final int ERROR_EXTENDED_ERROR = 1208;
	public static final int ERROR_SESSION_CREDENTIAL_CONFLICT = 1219;
	public static final int ERROR_NO_NETWORK = 1222;
	public static final int ERROR_CANCELLED = 1223;

	public static final String ERROR_MSG_NOT_FOUND = "Unkown error";

	/**
	 * Filled once by the static block when the class is initialized, so errorString works before
	 * any native library is loaded.
	 */
	public static Map errorStrings;

	public WinNetMount() {
	}

	public native int nnetMount(String remoteName, String localName,
			String username, String password);

	static {
		// Codes -1 and 66 get entries too, even though netMount throws for them, so errorString
		// still describes them when given those values.
		errorStrings = new HashMap();
		errorStrings.put(new Integer(INTERNAL_ERROR),
				"Internal error");
		errorStrings.put(new Integer(ERROR_SUCCESS),
				"Request was successful");
		errorStrings.put(new Integer(ERROR_ACCESS_DENIED),
				"Access denied");
		errorStrings.put(new Integer(ERROR_BAD_DEV_TYPE),
				"Internal error: bad device type");
		errorStrings.put(new Integer(ERROR_BAD_NET_NAME),
				"The network name can not be found");
		errorStrings.put(new Integer(ERROR_ALREADY_ASSIGNED),
				"Drive letter (local name) already assigned");
		errorStrings.put(new Integer(ERROR_INVALID_PASSWORD),
				"Error password incorrect");
		errorStrings.put(new Integer(ERROR_BUSY),
				"Network provider busy");
		errorStrings.put(new Integer(ERROR_BAD_DEVICE),
				"Drive letter (local name) is not valid");
		errorStrings.put(new Integer(ERROR_DEVICE_ALREADY_REMEMBERED),
				"Device already remembered");
		errorStrings.put(new Integer(ERROR_NO_NET_OR_BAD_PATH),
				"Invalid or nonexistent remote path");
		errorStrings.put(new Integer(ERROR_BAD_PROVIDER),
				"Internal error: bad network provider");
		errorStrings.put(new Integer(ERROR_CANNOT_OPEN_PROFILE),
				"Error can not open user profile");
		errorStrings.put(new Integer(ERROR_BAD_PROFILE),
				"Network connection profile is corrupted");
		errorStrings.put(new Integer(ERROR_EXTENDED_ERROR),
				"Network error");
		errorStrings
				.put(
						new Integer(ERROR_SESSION_CREDENTIAL_CONFLICT),
						"Session conflict: multiple connections to a server or shared resource by the same user, using more than one user name are not allowed. Disconnect all previous connections to the server or shared resource and try again");
		errorStrings.put(new Integer(ERROR_NO_NETWORK),
				"No network available");
		errorStrings.put(new Integer(ERROR_CANCELLED),
				"Request cancelled by user");
	}

	public static int netMount(String remoteName, String localName,
			String username, String password) throws NativeException {
		WinNetMount mounter = null;
		int result = ERROR_SUCCESS;

		mounter = new WinNetMount();

		result = mounter.nnetMount(remoteName, localName, username, password);
		// Only these two codes throw; a code such as ERROR_ACCESS_DENIED (5) is returned
		// unchanged, so the caller decides how to report it.
		if (result == INTERNAL_ERROR) {
			throw new NativeException(
					"Error in native function (nnetMount) returned (" + result
							+ ")");
		} else if (result == ERROR_BAD_DEV_TYPE) {
			throw new NativeException(
					"Error in native function (nnetMount) bad device type");
		}

		return result;
	}

	public static String errorString(int code) {
		String errStr = null;

		// Example: code 85 finds "Drive letter (local name) already assigned"; a code with no
		// entry, such as 3, gets ERROR_MSG_NOT_FOUND instead of null, so callers can print the
		// result directly.
		errStr = (String) errorStrings.get(new Integer(code));
		if (errStr == null) {
			errStr = new String(ERROR_MSG_NOT_FOUND);
		}
		return errStr;
	}
}
