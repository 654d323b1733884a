/*
 * Parses a seven-field cron expression into sorted sets of allowed values, then searches forward
 * from a given time for the next moment that matches all of them. The fields are seconds, minutes,
 * hours, day of month, month, day of week and year. Only the expression string is persisted; every
 * parsed string and set is transient, so setFromExpression must run before the getters return
 * anything but null. The String constructor, prepare() and getNextRunTime each run it.
 * CrontabField supplies each field's range and the order fields are read in, and getNextRunTime
 * moves a Calendar upward field by field, restarting whenever a higher field has to change.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Embeddable;

@Embeddable
public class CrontabEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel stored as the only value of a day field written as "?", meaning no constraint; it
	 * lies outside both day ranges, so it cannot clash with a real day.
	 */
	protected static final Integer NO_SPECIFIC_SETTING = 99;
	public static final String LAST_DAY_STRING = "L";
	/**
	 * Stands for "L" in a day field; getNextRunTime swaps it for the month's last date or the
	 * highest Calendar weekday.
	 */
	public static final Integer LAST_DAY_VALUE = -1;

	/**
	 * The only persisted field; every string and set below is rebuilt from it.
	 */
	protected String cronExpression;
	protected transient String secondsString;
	protected transient String minutesString;
	protected transient String hoursString;
	protected transient String daysOfMonthString;
	protected transient String monthsString;
	protected transient String daysOfWeekString;
	protected transient String yearsString;

	protected transient TreeSet<Integer> seconds;
	protected transient TreeSet<Integer> minutes;
	protected transient TreeSet<Integer> hours;
	protected transient TreeSet<Integer> daysOfMonth;
	protected transient TreeSet<Integer> months;
	protected transient TreeSet<Integer> daysOfWeek;
	protected transient TreeSet<Integer> years;

	protected static transient String everyIncrementsRegex = "^(\\d+|\\*)/(\\d+)$";
	protected static transient Pattern everyIncrementsPattern = Pattern.compile(everyIncrementsRegex);
	/**
	 * Matches an inclusive range of two unsigned numbers such as "1-5".
	 */
	protected static transient String rangeRegex = "^([0-9]+)\\-([0-9]+)$";
	protected static transient Pattern rangePattern = Pattern.compile(rangeRegex);

	@SuppressWarnings("unused")
	private CrontabEntry() {
		// private no arg constructor used by JPA
	}

	/**
	 * The expression is parsed before it is stored, so a ParseException leaves no half-built
	 * instance.
	 */
	public CrontabEntry(String expression) throws ParseException {
		this();
		setFromExpression(expression);
		cronExpression = expression;
	}

	/**
	 * Reads one space-separated token per CrontabField, in the enum's declaration order, and keeps
	 * both the raw token and its parsed set. Fewer than seven tokens throws ParseException with
	 * the expression's length as offset, and tokens past the seventh are never read.
	 */
	protected void setFromExpression(String expression) throws ParseException {
		StringTokenizer fields = new StringTokenizer(expression, " ");
		for (CrontabField field : CrontabField.values()) {
			if (fields.hasMoreElements() == false) {
				throw new ParseException("Unexpected end of expression", expression.length());
			}
			String field_string = fields.nextToken();
			TreeSet<Integer> field_values = parseField(field, field_string);
			switch (field) {
			case SECONDS:
				this.secondsString = field_string;
				this.seconds = field_values;
				break;
			case MINUTES:
				this.minutesString = field_string;
				this.minutes = field_values;
				break;
			case HOURS:
				this.hoursString = field_string;
				this.hours = field_values;
				break;
			case DAYS_OF_MONTH:
				this.daysOfMonthString = field_string;
				this.daysOfMonth = field_values;
				break;
			case MONTHS:
				this.monthsString = field_string;
				this.months = field_values;
				break;
			case DAYS_OF_WEEK:
				this.daysOfWeekString = field_string;
				this.daysOfWeek = field_values;
				break;
			case YEARS:
				this.yearsString = field_string;
				this.years = field_values;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Turns one field token into its allowed values. "*" gives the whole range, and "?" or "L" in
	 * either day field gives a one-element sentinel set. A step token is expanded up to the field
	 * maximum; anything else is split on commas into ranges and plain numbers.
	 */
	protected TreeSet<Integer> parseField(CrontabField field, String expression) throws ParseException {
		if (expression.equals("*")) {
			return new TreeSet<Integer>(field.getAllValues());
		}
		if ((field.equals(CrontabField.DAYS_OF_MONTH) || field.equals(CrontabField.DAYS_OF_WEEK))
				&& expression.equals("?")) {
			TreeSet<Integer> tmp = new TreeSet<Integer>();
			tmp.add(NO_SPECIFIC_SETTING);
			return tmp;
		}
		TreeSet<Integer> result = new TreeSet<Integer>();

		if ((field.equals(CrontabField.DAYS_OF_MONTH) || field.equals(CrontabField.DAYS_OF_WEEK))
				&& expression.equals(LAST_DAY_STRING)) {
			result.add(LAST_DAY_VALUE);
			return result;
		}

		if (expression.matches(everyIncrementsRegex)) {
			Matcher matcher = everyIncrementsPattern.matcher(expression);
			if (matcher.matches() == false) {
				throw new ParseException("Passed regex check but failed matcher", 0);
			}

			String start_value_s = matcher.group(1);

			// The increment is parsed before the start so both branches below share it.
			Integer increment_value = Integer.parseInt(matcher.group(2));

			if (start_value_s.equals("*")) {
				for (int i = field.getMinValue(); i <= field.getMaxValue(); i++) {
					if ((i % increment_value) == 0) {
						result.add(i);
					}
				}
			} else {
				Integer start_value = Integer.parseInt(start_value_s);
				// An explicit start must lie within the field range, or the whole expression is
				// rejected.
				if (start_value < field.getMinValue() || start_value > field.getMaxValue()) {
					throw new ParseException("Invalid starting value for " + field, 0);
				}
				// An explicit start steps up to the field maximum: "5/20" on minutes gives 5, 25,
				// 45.
				for (int i = start_value; i <= field.getMaxValue(); i += increment_value) {
					result.add(i);
				}
			}
			return result;
		}
		// Each comma-separated token is either a range or a single number, so "1-3,7" gives {1, 2,
		// 3, 7}. Duplicates collapse in the TreeSet, and a non-numeric token makes
		// Integer.parseInt throw NumberFormatException rather than ParseException.
		StringTokenizer tokens = new StringTokenizer(expression, ",");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.matches(rangeRegex)) {
				Matcher matcher = rangePattern.matcher(token);
				if (matcher.matches() == false) {
					throw new ParseException("Passed regex check but failed matcher", 0);
				}

				Integer start_value = Integer.parseInt(matcher.group(1));
				Integer end_value = Integer.parseInt(matcher.group(2));

				// Both ends of a range are inclusive and must lie within the field; "5-5" is
				// accepted and yields one value.
				if (start_value > end_value) {
					throw new ParseException("Starting value for range must be less than ending value", 0);
				}
				if (start_value < field.getMinValue()) {
					throw new ParseException("Invalid starting value for " + field, 0);
				}
				if (end_value > field.getMaxValue()) {
					throw new ParseException("Invalid ending value for " + field, 0);
				}
				for (int i = start_value; i <= end_value; i++) {
					result.add(i);
				}
				continue;
			}
			// Plain value
			result.add(Integer.parseInt(token));
		}

		return result;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	/**
	 * Searches from the current time, using the default time zone.
	 */
	public Date getNextRunTime() {
		return getNextRunTime(Calendar.getInstance().getTime());
	}

	/**
	 * Returns the earliest matching time at least one second after the given time, at whole-second
	 * precision. It returns null when no match exists up to the YEARS maximum.
	 */
	public Date getNextRunTime(Date time) {
		Calendar next_run_time = Calendar.getInstance();

		// Starting one second later with milliseconds cleared keeps the given time itself from
		// being returned, so feeding a previous result back in moves on to the following run.
		next_run_time.setTimeInMillis(time.getTime() + 1000);

		next_run_time.set(Calendar.MILLISECOND, 0);
		boolean run_time_is_correct = false;

		try {
			// On an entity loaded by JPA the transient sets may be null, so they are rebuilt from
			// the persisted expression before searching.
			setFromExpression(cronExpression);
		} catch (ParseException error) {
			// should never get here but strange things happen
		}

		// Each pass fixes fields from seconds upward. When a field has to move, lower fields are
		// reset and the pass restarts with continue, relying on the lenient Calendar to roll
		// overflow such as minute 60 into the next hour.
		while (run_time_is_correct == false) {
			// get out if we get to 2099
			if (next_run_time.get(Calendar.YEAR) > CrontabField.YEARS.getMaxValue()) {
				return null;
			}
            // Seconds never restart the pass: if no allowed second remains in this minute, the
            // first allowed second is used and the minute is bumped.
            SortedSet<Integer> match_seconds = seconds.tailSet(next_run_time.get(Calendar.SECOND));
            int next_minute = next_run_time.get(Calendar.MINUTE);
            int next_seconds;
            if (match_seconds != null && !match_seconds.isEmpty()) { // set within current minute
                next_seconds = match_seconds.first();
            } else {
                next_seconds = seconds.first(); // next minute
                next_minute += 1;
                next_run_time.set(Calendar.MINUTE, next_minute);
            }
            next_run_time.set(Calendar.SECOND, next_seconds);
            
			SortedSet<Integer> match_minutes = minutes.tailSet(next_run_time.get(Calendar.MINUTE));
			int next_hour = next_run_time.get(Calendar.HOUR_OF_DAY);
			int current_minute = -1;
			if (match_minutes != null && !match_minutes.isEmpty()) { // set within current
				current_minute = next_minute;
				next_minute = match_minutes.first();
			} else {
				next_minute = minutes.first(); // next hour
				next_hour += 1;
			}

			// A differing minute means the calendar moved, so seconds are zeroed and the pass
			// restarts to re-check seconds under the new minute.
			if (next_minute != current_minute) {
				next_run_time.set(Calendar.SECOND, 0);
				next_run_time.set(Calendar.MINUTE, next_minute);
				setHour(next_run_time, next_hour);
				continue;
			}

			next_run_time.set(Calendar.MINUTE, next_minute);
			next_hour = next_run_time.get(Calendar.HOUR_OF_DAY);
			int next_day = next_run_time.get(Calendar.DAY_OF_MONTH);
			int current_hour = -1;

			// Hours follow the same pattern: with no allowed hour left today, the first allowed
			// hour of the next day is taken and minutes and seconds restart at zero.
			SortedSet<Integer> match_hours = hours.tailSet(next_hour);

			if (match_hours != null && !match_hours.isEmpty()) { // set within current
				current_hour = next_hour;
				next_hour = match_hours.first();
			} else {
				next_hour = hours.first(); // next day
				next_day += 1;
			}

			if (next_hour != current_hour) {
				next_run_time.set(Calendar.SECOND, 0);
				next_run_time.set(Calendar.MINUTE, 0);
				next_run_time.set(Calendar.DAY_OF_MONTH, next_day);
				setHour(next_run_time, next_hour);
				continue;
			}

			setHour(next_run_time, next_hour);
			next_day = next_run_time.get(Calendar.DAY_OF_MONTH);
			int next_month = next_run_time.get(Calendar.MONTH);
			int current_month = -1;

			int current_day = -1;
			// A day field holding only the "?" sentinel is unconstrained; when both are "?",
			// neither branch below runs and any day passes.
			boolean day_of_month_is_set = daysOfMonth.contains(NO_SPECIFIC_SETTING) == false;
			boolean day_of_week_is_set = daysOfWeek.contains(NO_SPECIFIC_SETTING) == false;

			// At most one of the two day fields may be constrained, and the conflict is only
			// detected here at search time, not while parsing.
			if (day_of_month_is_set == true && day_of_week_is_set == true) {
				throw new UnsupportedOperationException("Cannot specify both " + CrontabField.DAYS_OF_MONTH + " and "
						+ CrontabField.DAYS_OF_WEEK);
			} else if (day_of_month_is_set == true && day_of_week_is_set == false) {
                SortedSet<Integer> targetDaysOfMonth = null;
                // A lone "L" becomes this month's actual last date, for example 28 or 29 in
                // February.
                if (daysOfMonth.size() == 1 && daysOfMonth.contains(LAST_DAY_VALUE)) {
                    TreeSet<Integer> tmpDaysOfMonth = new TreeSet<Integer>();
                    tmpDaysOfMonth.add(next_run_time.getActualMaximum(Calendar.DATE));
                    targetDaysOfMonth = tmpDaysOfMonth.tailSet(next_day);
                } else {
                    targetDaysOfMonth = daysOfMonth.tailSet(next_day);
                }
                
				// With no allowed day left this month, the first allowed day of the next month is
				// chosen; a month value of 12 rolls into January of the next year.
				if (targetDaysOfMonth != null && !targetDaysOfMonth.isEmpty()) { // set within current
					current_day = next_day;
					next_day = targetDaysOfMonth.first();
				} else {
					next_day = daysOfMonth.first(); // next month
					next_month += 1;
				}

				if (current_day != next_day) {
					next_run_time.set(Calendar.SECOND, 0);
					next_run_time.set(Calendar.MINUTE, 0);
					next_run_time.set(Calendar.HOUR_OF_DAY, 0);
					next_run_time.set(Calendar.DAY_OF_MONTH, next_day);
					next_run_time.set(Calendar.MONTH, next_month);
					continue;
				}
				// correct day of month
			} else if (day_of_week_is_set == true && day_of_month_is_set == false) {
				// Calendar numbers weekdays from 1 (Sunday) to 7 (Saturday), the same range the
				// field uses, so a lone "L" maps to 7.
				int current_week_day = next_run_time.get(Calendar.DAY_OF_WEEK);
				int next_week_Day = daysOfWeek.first();
				int days_to_add = 0;

                SortedSet<Integer> targetDaysOfWeek = null;
                
                if (daysOfWeek.size() == 1 && daysOfWeek.contains(LAST_DAY_VALUE)) {
                    TreeSet<Integer> tmpDaysOfWeek = new TreeSet<Integer>();
                    tmpDaysOfWeek.add(next_run_time.getActualMaximum(Calendar.DAY_OF_WEEK));
                    targetDaysOfWeek = tmpDaysOfWeek.tailSet(current_week_day);
                } else {
                    targetDaysOfWeek = daysOfWeek.tailSet(current_week_day);
                }
                                
				if (targetDaysOfWeek != null && !targetDaysOfWeek.isEmpty()) {
					next_week_Day = targetDaysOfWeek.first();
				}

				// The gap wraps through the end of the week: from Friday (6) to Monday (2) is 2 +
				// (7 - 6) = 3 days. Equal weekdays give 0, so the current day is kept.
				if (current_week_day < next_week_Day) {
					days_to_add = next_week_Day - current_week_day;
				} else if (current_week_day > next_week_Day) {
					days_to_add = next_week_Day + (7 - current_week_day);
				}

				if (days_to_add > 0) {
					next_run_time.set(Calendar.SECOND, 0);
					next_run_time.set(Calendar.MINUTE, 0);
					next_run_time.set(Calendar.HOUR_OF_DAY, 0);
					// Adding days to the day of month relies on the lenient Calendar to roll past
					// the month end.
					next_run_time.set(Calendar.DAY_OF_MONTH, next_day + days_to_add);
					next_run_time.set(Calendar.MONTH, next_month);
					continue;
				}
			}
			next_run_time.set(Calendar.DAY_OF_MONTH, next_day);
			next_month = next_run_time.get(Calendar.MONTH);
			int next_year = next_run_time.get(Calendar.YEAR);
			int current_year = -1;

			if (next_year > CrontabField.YEARS.getMaxValue()) {
				return null;
			}

			// Calendar months count from 0 while the field uses 1-12, hence the +1 before the
			// lookup and -1 after. In March (2) with months {6}, tailSet(3) yields 6 and
			// next_month becomes 5, which is June.
			SortedSet<Integer> match_months = months.tailSet(next_month + 1);
			if (match_months != null && !match_months.isEmpty()) { // set within current
				current_month = next_month;
				next_month = match_months.first() - 1;
			} else {
				next_month = months.first() - 1; // next year
				next_year += 1;
			}

			// Moving to another month restarts at midnight on its first day.
			if (next_month != current_month) {
				next_run_time.set(Calendar.SECOND, 0);
				next_run_time.set(Calendar.MINUTE, 0);
				next_run_time.set(Calendar.HOUR_OF_DAY, 0);
				next_run_time.set(Calendar.DAY_OF_MONTH, 1);
				next_run_time.set(Calendar.MONTH, next_month);
				next_run_time.set(Calendar.YEAR, next_year);
				continue;
			}

			next_run_time.set(Calendar.MONTH, next_month);
			next_year = next_run_time.get(Calendar.YEAR);
			current_year = -1;

			// No allowed year at or after the current one means the expression can never fire
			// again.
			SortedSet<Integer> match_years = years.tailSet(next_year);
			if (match_years == null || match_years.isEmpty()) {
				return null;
			}

			current_year = next_year;
			next_year = match_years.first();

			// A later year restarts from midnight on 1 January.
			if (next_year != current_year) {
				next_run_time.set(Calendar.SECOND, 0);
				next_run_time.set(Calendar.MINUTE, 0);
				next_run_time.set(Calendar.HOUR_OF_DAY, 0);
				next_run_time.set(Calendar.DAY_OF_MONTH, 1);
				next_run_time.set(Calendar.MONTH, 0);
				next_run_time.set(Calendar.YEAR, next_year);
				continue;
			}
			next_run_time.set(Calendar.YEAR, next_year);

			run_time_is_correct = true;
		}
		return next_run_time.getTime();
	}

	/**
	 * Sets the hour and reads it back, which forces the lenient Calendar to normalise; a mismatch
	 * means that wall-clock hour does not exist on this date. Hour 24 is excluded because it
	 * always reads back as 0 of the next day.
	 */
	protected void setHour(Calendar calendar, int hour) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		/*
		 * an hour skipped by a DST shift is moved forward by one
		 */
		if (calendar.get(Calendar.HOUR_OF_DAY) != hour && hour != 24) {
			calendar.set(Calendar.HOUR_OF_DAY, hour + 1);
		}
	}

	@Override
	public String toString() {
		return getCronExpression();
	}

	/**
	 * The getters return the internal sets, which getNextRunTime replaces on every call, so edits
	 * made through them do not survive a search.
	 */
	public TreeSet<Integer> getDaysOfMonth() {
		return daysOfMonth;
	}

	public String getDaysOfMonthString() {
		return daysOfMonthString;
	}

	public TreeSet<Integer> getDaysOfWeek() {
		return daysOfWeek;
	}

	public String getDaysOfWeekString() {
		return daysOfWeekString;
	}

	public TreeSet<Integer> getHours() {
		return hours;
	}

	public String getHoursString() {
		return hoursString;
	}

	public TreeSet<Integer> getMinutes() {
		return minutes;
	}

	public String getMinutesString() {
		return minutesString;
	}

	public TreeSet<Integer> getMonths() {
		return months;
	}

	public String getMonthsString() {
		return monthsString;
	}

	public TreeSet<Integer> getSeconds() {
		return seconds;
	}

	public String getSecondsString() {
		return secondsString;
	}

	public TreeSet<Integer> getYears() {
		return years;
	}

	public String getYearsString() {
		return yearsString;
	}

	/**
	 * Rebuilds the transient strings and sets; call after loading from the database and before
	 * using the getters.
	 */
	public void prepare() throws ParseException {
		setFromExpression(cronExpression);
	}
}
