/*
 * Turns a MySQL version string into major, minor and revision numbers the first time one is
 * requested. Each getter calls parseVersionString while its field is null. Any failure, including
 * a string with fewer than three dot-separated parts, surfaces as a DatabaseInstanceException with
 * the could-not-parse key.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.DatabaseVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.annotation.I18NMessage;

public class MySQLDatabaseVersion extends DatabaseVersion {
	// Leading digits of the revision part, ignoring any suffix such as "-log"
	static final Pattern REV_PATTERN = Pattern.compile("^([0-9]+?)(?:[a-zA-Z\\-].*)?$");
	private Integer versionRev;

	@I18NMessage("Could not parse version")
	public static final String FAILED_TO_PARSE_DATA = "Messages.DB.could-not-parse-version";

	@I18NMessage("Version parse error {0}")
	public static final String VERSION_PARSE_ERROR = "Messages.DB.Version-parse-error";

	protected void parseVersionString() throws DatabaseInstanceException {
		if (getVersionString() == null) {
			throw new IllegalStateException("Version has not been set");
		}

		try {
			// Splitting 5.7.33-log on dots gives 5, 7 and 33-log; only the first three parts are
			// read.
			String split[] = getVersionString().split("\\.");
			if (split == null || split.length == 0) {
				throw new IllegalArgumentException("Invalid version string");
			}

			versionMajor = Integer.parseInt(split[0]);
			versionMinor = Integer.parseInt(split[1]);

			Matcher m = REV_PATTERN.matcher(split[2]);
			if (m.matches()) {
				versionRev = Integer.parseInt(m.group(1));
			}

		} catch (Exception e) {
			throw new DatabaseInstanceException(e, FAILED_TO_PARSE_DATA);
		}
	}

	@Override
	public int getVersionMajor() throws DatabaseInstanceException {
		if (versionMajor == null) {
			parseVersionString();
		}
		return versionMajor;
	}

	@Override
	public int getVersionMinor() throws DatabaseInstanceException {
		if (versionMinor == null) {
			parseVersionString();
		}
		return versionMinor;
	}

	public int getVersionRevision() throws DatabaseInstanceException {
		if (versionRev == null) {
			parseVersionString();
		}
		return versionRev;
	}

}
