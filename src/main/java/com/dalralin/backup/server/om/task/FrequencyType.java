package com.dalralin.backup.server.om.task;

/**
 * How often a task schedule runs. Stored by ordinal, so the order of these values must not change.
 */
public enum FrequencyType {
	/** run once, right away */
	NOW,
	/** run at the times of the schedule's crontab entry */
	CRONTAB;

	/**
	 * The crontab entry (seconds minutes hours days-of-month months days-of-week years) of a NOW schedule.
	 */
	public static String getNOWCrontabString() {
		return "* * * * * ? *";
	}
}
