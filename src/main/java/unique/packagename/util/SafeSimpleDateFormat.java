/*
 * Wraps a Locale.US SimpleDateFormat so format and parse can be shared across threads,
 * synchronizing them because SimpleDateFormat mutates internal state during each call. The setters
 * are not synchronized, so configure the instance before sharing it.
 */
package unique.packagename.util;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SafeSimpleDateFormat {
	private final SimpleDateFormat formatter;

	public SafeSimpleDateFormat(String format) {
		formatter = new SimpleDateFormat(format, Locale.US);
	}

	public synchronized String format(Date date) {
		return formatter.format(date);
	}

	/**
	 * DateFormat accepts a Date or a Number of epoch milliseconds here; any other type throws
	 * IllegalArgumentException.
	 */
	public synchronized String format(Object date) {
		return formatter.format(date);
	}

	public synchronized Date parse(String day) throws ParseException {
		return formatter.parse(day);
	}

	public void setTimeZone(TimeZone tz) {
		formatter.setTimeZone(tz);
	}

	public void setCalendar(Calendar cal) {
		formatter.setCalendar(cal);
	}

	public void setNumberFormat(NumberFormat format) {
		formatter.setNumberFormat(format);
	}

	public void setLenient(boolean lenient) {
		formatter.setLenient(lenient);
	}

	public void setDateFormatSymbols(DateFormatSymbols symbols) {
		formatter.setDateFormatSymbols(symbols);
	}

	public void set2DigitYearStart(Date date) {
		formatter.set2DigitYearStart(date);
	}
}
