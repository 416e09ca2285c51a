/*
 * Static helpers that turn second or millisecond counts into duration strings, turn Dates into
 * list labels such as today, yesterday, a weekday, or a date plus time, and parse date strings
 * back into Dates. The label methods test the date with isToday, isYesterday or isLastWeek. They
 * then take wording from string resources or format it with a DateFormat built for
 * Locale.getDefault(), or with SimpleDateFormat patterns. A failed format becomes the literal
 * "date" through catchDateParseExc. parseToDate tries four regex-and-pattern pairs in a fixed
 * order. Formatters are created inside each call and never shared.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;

public class DateAndTimeFormater {

	private static final String LIST_ROW_DATE_AND_TIME_FORMAT = "%s %s";
	private static final String LIST_ROW_DATE_AND_TIME_FORMAT_TWO_LINES = "%s\n%s";
	private static final String LIST_ROW_DATE_AND_TIME_FORMAT_SINGLE_LINE = "%s %s";
	private static final String LIST_ROW_DURATION_FORMAT = "%s:%s:%s";
	private static final String LIST_ROW_DURATION_FORMAT_SEC = "%ss";
	private static final String LIST_ROW_DURATION_FORMAT_MINUTES = "%sm %ss";
	private static final String LIST_ROW_DURATION_FORMAT_MINUTES_2 = "%smin %ssec";
	private static final String LIST_ROW_DURATION_FORMAT_HOURS = "%sh %sm %ss";
	private static final String LIST_ROW_DURATION_FORMAT_MINUTES_3 = "%s:%s";

	static long DAY_IN_MILLIS = 1000L * 60L * 60L * 24L;
	/**
	 * A double, so isLastWeek's division yields a fraction of a week instead of truncating.
	 */
	static double WEEK_IN_MILLIS = DAY_IN_MILLIS * 7.0;

	private static Locale provideCurrentLocale(Context ctx) {
		final Resources resources = ctx.getResources();
		final Configuration configuration = resources.getConfiguration();
		final Locale locale = configuration.locale;
		// The result is Locale.getDefault(), which every DateFormat in this class receives.
		return Locale.getDefault();
	}

	private static String getTodayStringResource(Context ctx) {
		final Resources resources = ctx.getResources();
		String todayStringResource = resources.getString(R.string.date_today);

		return todayStringResource;
	}

	// H:i:s
	public static String formatTimeAsListRow(int secounds) {

		// Hours are not padded, but minutes and seconds are padded to two digits: 3725 gives
		// "1:02:05" and 45 gives "0:00:45".
		final int hours = secounds / 3600;
		int rest = secounds % 3600;
		final int mins = rest / 60;
		rest %= 60;
		final int sec = rest;

		String minutesStr = String.valueOf(mins);
		String secondsStr = String.valueOf(sec);

		if (mins < 10)
			minutesStr = "0" + minutesStr;
		if (sec < 10)
			secondsStr = "0" + secondsStr;

		final String duration = String.format(LIST_ROW_DURATION_FORMAT, hours, minutesStr, secondsStr);
		return duration;
	}

	// <m>min <s>sec
	public static String formatTimeAsListRowLycacallInformation(int secounds) {

		final int hours = secounds / 3600;
		int rest = secounds % 3600;
		final int mins = rest / 60;
		rest %= 60;
		final int sec = rest;

		final String minutesStr = String.valueOf(mins);
		final String secondsStr = String.valueOf(sec);
		
		// Hours fold back into minutes and seconds are not padded, so 3725 seconds gives "62min
		// 5sec".
		final String duration = String.format(LIST_ROW_DURATION_FORMAT_MINUTES_2, String.valueOf(hours * 60 + mins), secondsStr);
		return duration;
	}
	
	// <h>h <m>m <s>s, leading zero units omitted
	public static String formatTimeAsListRowLyca(int secounds) {
		final int hours = secounds / 3600;
		int rest = secounds % 3600;
		final int mins = rest / 60;
		rest %= 60;
		final int sec = rest;

		final String minutesStr = String.valueOf(mins);
		final String secondsStr = String.valueOf(sec);
		String duration;
		// Zero units are dropped only while leading: 3605 gives "1h 0m 5s", 65 gives "1m 5s", and
		// 0 gives "0s".
		if (hours!=0) {
			//h m s
			duration = String.format(LIST_ROW_DURATION_FORMAT_HOURS, hours, minutesStr, secondsStr);
		} else {
			if (mins!=0) {
				duration = String.format(LIST_ROW_DURATION_FORMAT_MINUTES, minutesStr, secondsStr);
			} else {
				//only seconds
				duration = String.format(LIST_ROW_DURATION_FORMAT_SEC, secondsStr);
			}
		}
		return duration;
	}
	
	public static String formatDateDayAsListRow(Context mContext, Date date) {
		final DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.SHORT,
				provideCurrentLocale(mContext));
		String isotime = "";
		// Today becomes the date_today string; any other date gets the locale's SHORT date.
		if (isToday(date)) {
			isotime = getTodayStringResource(mContext);
		} else {
			try {
				// Any Throwable from formatting is replaced by the fixed label from
				// catchDateParseExc.
				isotime = outputformatter.format(date);
			} catch (Throwable e) {
				isotime = catchDateParseExc(mContext, date, e);
			}
		}
		return isotime;
	}

	public static String formatDateDayMedium(Context mContext, Date date) {
		final DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
				provideCurrentLocale(mContext));
		String isotime;
		try {
			isotime = outputformatter.format(date);
		} catch (Throwable e) {
			isotime = catchDateParseExc(mContext, date, e);
		}
		return isotime;
	}

	public static String formatDateDayLong(Context mContext, Date date) {
		final DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.LONG,
				provideCurrentLocale(mContext));
		String target = "";
		try {
			target = outputformatter.format(date);
		} catch (Throwable e) {
			target = catchDateParseExc(mContext, date, e);
		}

		return target;
	}

	public static String formatDateTimeAsListRow(Context mContext, Date date) {
		final DateFormat outputformatter = DateFormat.getTimeInstance(DateFormat.SHORT,
				provideCurrentLocale(mContext));
		outputformatter.setTimeZone(TimeZone.getDefault());
		String isotime;
		try {
			isotime = outputformatter.format(date);
		} catch (Throwable e) {
			isotime = catchDateParseExc(mContext, date, e);
		}
		return isotime;
	}

	public static String formatDateAsDateOrTime(Context mContext, Date date) {
		final DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.SHORT,
				provideCurrentLocale(mContext));
		outputformatter.setTimeZone(TimeZone.getDefault());
		String isotime;
		// Today shows only the short time and any other day only the short date.
		if (isToday(date)) {
			isotime = formatDateTimeAsListRow(mContext, date);
		} else {
			try {
				isotime = outputformatter.format(date);
			} catch (Throwable e) {
				isotime = catchDateParseExc(mContext, date, e);
			}
		}
		return isotime;
	}

	public static String formatDateAsDateOrTimeTodayYesterday(Context ctx, Date date) {
		String result;
		// Tests run in order (today, then yesterday, then the short date), so a date is labelled
		// by the first test that matches.
		if (isToday(date)) {
			result = ctx.getString(R.string.date_today);
		} else {
			if (isYesterday(date)) {
				result = ctx.getString(R.string.yesterday);
			} else {
				try {
					final DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.SHORT,
							provideCurrentLocale(ctx));
					outputformatter.setTimeZone(TimeZone.getDefault());
					result = outputformatter.format(date);
				} catch (Throwable e) {
					result = catchDateParseExc(ctx, date, e);
				}
			}
		}

		return result;
	}

	private static String catchDateParseExc(Context mContext, Date source, Throwable e) {
		if (source != null) {
			source.toString();
		}
		// Returns the fixed text "date" whatever the source or the exception.
		return "date";
	}

	public static String formatDateAsDateAndTime(Context mContext, Date date) {

		final String isoDate = formatDateDayAsListRow(mContext, date);
		final String isoTime = formatDateTimeAsListRow(mContext, date);
		String isotime = isoTime;
		// Today yields only the time; other days give the short date, a space, then the time.
		if (!isToday(date)) {
			isotime = String.format(LIST_ROW_DATE_AND_TIME_FORMAT, isoDate, isoTime);
		}
		return isotime;
	}

	// Yesterday, 17:30

	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTime(Context mContext, Date date) {

		final String isoTime = formatDateTimeAsListRow(mContext, date);

		// Today returns the bare time. Yesterday uses the yesterday string. A date passing
		// isLastWeek gets the full weekday name, and older dates get day and full month name, each
		// joined to the time with ", ".
		if (isToday(date)) {
			// only the time is shown
		} else {
			// isYesterday(date)
			if (isYesterday(date)) {
				final String title = mContext.getString(R.string.yesterday);
				return preparateDataAndTimeWithPoint(title, isoTime);
			} else {

				// Tuesday, 17:30
				final SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
				if (isLastWeek(date)) {
					return preparateDataAndTimeWithPoint(sdf.format(date), isoTime);
				} else {
					// 11 August, 17:30
					final SimpleDateFormat todayDayDateformat = new SimpleDateFormat("d MMMM");
					return preparateDataAndTimeWithPoint(todayDayDateformat.format(date), isoTime);
				}

			}
		}

		return isoTime;
	}

	// Yesterday, 17:30

	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTimeListCallInformation(Context mContext,
			Date date) {

		final String isoTime = formatDateTimeAsListRow(mContext, date);
		String result;
		// Unlike the method above, today is labelled with date_today. Every date before yesterday
		// gets weekday, day and month, whatever its age.
		if (isToday(date)) {
			final String today = mContext.getString(R.string.date_today);
			result = preparateDataAndTimeWithPoint(today, isoTime);
		} else {
			// isYesterday(date)
			if (isYesterday(date)) {
				final String title = mContext.getString(R.string.yesterday);
				result = preparateDataAndTimeWithPoint(title, isoTime);
			} else {

				// Tuesday, 11 August, 17:30
				final SimpleDateFormat formatyerDay = new SimpleDateFormat("EEEE, d MMMM");

				result = preparateDataAndTimeWithPoint(formatyerDay.format(date), isoTime);
			}
		}

		return result;

	}

	/**
	 * @return return true if difference between now and date less than 7 days
	 */
	public static boolean isLastWeek(Date date) {
		// 1. date now at midnight
		final Calendar calendarNow = Calendar.getInstance();
		// Both instants are moved to local midnight, so age is counted in calendar days rather
		// than hours.
		calendarNow.set(Calendar.HOUR_OF_DAY, 0);
		calendarNow.set(Calendar.MINUTE, 0);
		calendarNow.set(Calendar.SECOND, 0);
		calendarNow.set(Calendar.MILLISECOND, 0);
		final Date dateNow = calendarNow.getTime();
		final long timeNow = dateNow.getTime();

		// 2. date passed at midnight
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Date datePassed = calendar.getTime();
		final long timePassed = datePassed.getTime();

		// Six days back gives 6/7, about 0.86, and passes; seven gives exactly 1 and fails. A
		// later date gives a negative difference and also returns true.
		return ((timeNow - timePassed) / WEEK_IN_MILLIS < 1);
	}

	private static String preparateDataAndTimeWithPoint(String data, String time) {
		return data + ", " + time;
	}

	public static String formatDateAsDateAndTimeTwoLines(Context mContext, Date date) {

		final String isoDate = formatDateDayAsListRow(mContext, date);
		final String isoTime = formatDateTimeAsListRow(mContext, date);
		final String isotime = String.format(LIST_ROW_DATE_AND_TIME_FORMAT_TWO_LINES, isoDate, isoTime);

		return isotime;
	}

	public static boolean isToday(Date date) {
		final Calendar cal = Calendar.getInstance();
		final Date todayDate = cal.getTime();

		// A null date returns false instead of throwing.
		if ((date == null) || (todayDate == null)) {
			return false;
		}

		// The Date getters read the default time zone, so today means the local calendar day.
		return compareDatesByDate(date, todayDate);
	}

	/**
	 * @param when Date in milliseconds
	 * @return true if the date falls on the current day
	 */
	public static boolean isToday(long when) {
		// The year, month and day of when are saved before the same Time object is reset to the
		// current clock, because set overwrites those fields.
		Time time = new Time();
		time.set(when);

		int thenYear = time.year;
		int thenMonth = time.month;
		int thenMonthDay = time.monthDay;

		time.set(System.currentTimeMillis());
		return (thenYear == time.year)
				&& (thenMonth == time.month)
				&& (thenMonthDay == time.monthDay);
	}

	public static boolean isYesterday(Date date) {

		return isDaysAgo(date, 1);
	}

	public static boolean isYesterday(long milliseconds)
	{
		return isDaysAgo(new Date(milliseconds), 1);
	}

	/**
	 * @return true if it was [n] days ago
	 */
	public static boolean isDaysAgo(Date date, int daysQuantity) {
		final Calendar cal = Calendar.getInstance();
		final Date todayDate = cal.getTime();

		// Goes back n blocks of 24 hours from now and then compares calendar days; for example, n
		// = 1 at 10:00 checks the day of 10:00 yesterday. The product is a long because
		// DAY_IN_MILLIS is long.
		final long yesterdayMillis = todayDate.getTime() - (daysQuantity * DAY_IN_MILLIS);
		final Date yesterdayDate = new Date(yesterdayMillis);

		// A null date returns false.
		if ((date == null) || (todayDate == null)) {
			return false;
		}

		return compareDatesByDate(date, yesterdayDate);
	}

	/**
	 * Provides comparision of data, based on YEAR/MONTH/DATE
	 */
	public static boolean compareDatesByDate(Date first, Date second) {

		// Uses the Date getters, which work in the default time zone; a null argument throws
		// NullPointerException.
		return first.getYear() == second.getYear() && first.getMonth() == second.getMonth()
				&& first.getDate() == second.getDate();
	}


	public static Date parseToDateFromUTC(final String dateToParse) throws ParseException {
		return parseToDate(dateToParse, TimeZone.getTimeZone("UTC"));
	}


	public static Date parseToDate(final String dateToParse, final TimeZone timezone) throws ParseException {
		Date finalDate;
		// main
		Pattern pattern = Pattern.compile(dateFormatMain[0]);
		Matcher m = pattern.matcher(dateToParse);
		if (m.matches()) {
			finalDate = parseDateByFormat(dateToParse, dateFormatMain[1], timezone);
		}
		// other
		else {
			pattern = Pattern.compile(dateFormatOther[0]);
			m = pattern.matcher(dateToParse);
			if (m.matches()) {
				finalDate = parseDateByFormat(dateToParse, dateFormatOther[1], timezone);
			}
			// old
			else {
				pattern = Pattern.compile(dateFormatOld[0]);
				m = pattern.matcher(dateToParse);
				if (m.matches()) {
					finalDate = parseDateByFormat(dateToParse, dateFormatOld[1], timezone);
				} else {
					// httpDate
					pattern = Pattern.compile(dateFormatHttpDate[0]);
					m = pattern.matcher(dateToParse);
					if (m.matches()) {
						finalDate = parseDateByFormat(dateToParse, dateFormatHttpDate[1], timezone);
					} else {
                        throw new ParseException("Error parsing date: " + dateToParse, 0);
					}
				}
			}
		}
		return finalDate;
	}


	/**
	 * Each pair holds a whole-string regex at index 0 and, at index 1, the SimpleDateFormat
	 * pattern used when that regex matches.
	 */
	public static final String dateFormatMain[] = { "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d",
			"yyyy-MM-dd HH:mm:ss" };
	public static final String dateFormatOther[] = { "\\d{2}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "yy-MM-dd HH:mm:ss" };
	/**
	 * Twelve-hour clock with a marker; the regex accepts any two word characters there, and the
	 * pattern's "a" field then decides whether the marker parses.
	 */
	public static final String dateFormatOld[] = { "\\d{2}/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\w{2}",
			"MM/dd/yyyy hh:mm:ss a" };
	public static final String dateFormatHttpDate[] = { "\\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d \\w{3}",
			"EEE, dd MMM yyyy HH:mm:ss zzz" };


	public static Date parseDateByFormatFromUTC(final String dateInString, final String format) throws ParseException {
		return parseDateByFormat(dateInString, format, TimeZone.getTimeZone("UTC"));
	}


	public static Date parseDateByFormat(final String dateInString, final String format, final TimeZone timezone)
			throws ParseException {

		final SafeSimpleDateFormat inputformatter = new SafeSimpleDateFormat(format);
		inputformatter.setTimeZone(timezone);

		Date date = new Date();
		date = inputformatter.parse(dateInString);
		return date;
	}


	public static String formatDateAsDateAndTimeSingleLine(Context mContext, Date date) {

		// Always joins the MEDIUM date and the short time with a space, including for today.
		final String isoDate = formatDateDayMedium(mContext, date);
		final String isoTime = formatDateTimeAsListRow(mContext, date);
		final String isotime = String.format(LIST_ROW_DATE_AND_TIME_FORMAT_SINGLE_LINE, isoDate, isoTime);

		return isotime;
	}


	public static Date appendDateYears(final Date date, final int numberOfYears) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.add adjusts the day when needed: adding one year to 29 February lands on 28
		// February.
		c.add(Calendar.YEAR, numberOfYears);
		return c.getTime();
	}


	public static Date appendDateDays(final Date date, final int numberOfDays) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Adds calendar days, so across a daylight-saving change the wall-clock time is kept
		// rather than adding exactly 24 hours per day.
		c.add(Calendar.DATE, numberOfDays);
		return c.getTime();
	}


	public static Date appendDateHours(final Date date, final int numberOfHours) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.HOUR, numberOfHours);
		return c.getTime();
	}

    /**
     *
     * @param milisec number of miliseconds
     * @return duration formatted as mm:ss
     */
	public static String formatDurationMilisec(int milisec) {

		// Milliseconds are truncated to whole seconds and hours fold into minutes, each padded to
		// two digits: 3,725,400 gives "62:05" and 5,999 gives "00:05".
		final int secounds = (int) (milisec / 1000.0);

		final int hours = secounds / 3600;
		int rest = secounds % 3600;
		final int mins = rest / 60;
		rest %= 60;
		final int sec = rest;

		final DecimalFormat formatter = new DecimalFormat("00");

		final String minutesStr = formatter.format(hours * 60 + mins);
		final String secondsStr = formatter.format(sec);

		return String.format(LIST_ROW_DURATION_FORMAT_MINUTES_3, minutesStr, secondsStr);
	}

    /**
     * get duration string in milliseconds which will be formatted
     * @param  duration String number in milliseconds
     * @return formatted duration in brackets, or an empty string if not positive
     */
	public static String getDuration(final String duration)
	{
		int milisec = getIntDuration(duration);
		String call_duration = "";
		// Zero or negative values give an empty string; "65000" gives " (01:05)".
		if (milisec > 0) {
			call_duration = DateAndTimeFormater.formatDurationMilisec(milisec);
			call_duration = " (" + call_duration + ")";
		}

		return call_duration;
	}

    private static int getIntDuration(String durationString){
        int duration = 0;
        if (!TextUtils.isEmpty(durationString)) {
            // Null or empty text counts as 0; non-numeric text throws NumberFormatException from
            // Integer.parseInt.
            duration = Integer.parseInt(durationString);
        }
        return duration;
    }

}
