/*
 * Lists the seven cron fields in the order CrontabEntry reads them, each with its inclusive value
 * range and matching Calendar constant.
 */
package com.dalralin.backup.server.om.entity;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public enum CrontabField {
	// @formatter:off
	SECONDS(0, 59, Calendar.SECOND), 
	MINUTES(0, 59, Calendar.MINUTE), 
	HOURS(0, 23, Calendar.HOUR_OF_DAY), 
	DAYS_OF_MONTH(1, 31, Calendar.DAY_OF_MONTH), 
	/**
	 * Months use 1-12 even though Calendar.MONTH counts from 0, so CrontabEntry shifts by one when
	 * comparing.
	 */
	MONTHS(1, 12, Calendar.MONTH), 
	DAYS_OF_WEEK(1, 7, Calendar.DAY_OF_WEEK),
	/**
	 * The YEARS maximum also caps how far CrontabEntry searches forward.
	 */
	YEARS(1977, 2099, Calendar.YEAR);
	// @formatter:on
	
	
	private TreeSet<Integer> allValues;
	private Integer minValue;
	private Integer maxValue;
	private Integer calendarField;

	static {
		// Enum constructors cannot touch static state, so allValues is filled here, once every
		// constant exists.
		for (CrontabField field : CrontabField.values()) {
			field.allValues = new TreeSet<Integer>();
			for (int i = field.minValue; i <= field.maxValue; i++) {
				field.allValues.add(i);
			}
		}
	}

	CrontabField(Integer minValue, Integer maxValue, Integer calendarField) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.calendarField = calendarField;
	}

	/**
	 * Returns a read-only view; CrontabEntry copies it into its own TreeSet.
	 */
	public Set<Integer> getAllValues() {
		return Collections.unmodifiableSet(this.allValues);
	}

	public Integer getMaxValue() {
		return maxValue;
	}

	public Integer getMinValue() {
		return minValue;
	}

	public Integer getCalendarField() {
		return calendarField;
	}
}
