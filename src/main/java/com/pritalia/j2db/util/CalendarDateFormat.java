/*
 * SimpleDateFormat that keeps a reference calendar alongside the calendar it parses and formats
 * with. The constructor replaces the inherited calendar with a SyncedCalendar tied to this
 * instance. parseRelativeTo and setCalendarTime set the reference calendar. The two static
 * accessors give package code the reference calendar and the lenient flag.
 */
package com.pritalia.j2db.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class CalendarDateFormat extends SimpleDateFormat {
	

	private static final Pattern datePattern = Pattern.compile("".intern()); //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	
	/*
	 * Reference calendar, set to the given date before parsing.
	 */
	private final Calendar calendar;
	private boolean lenientFlag = false;
	
	public CalendarDateFormat(String pattern, boolean lenient) {
		// default to the current locale and timezone
		this(pattern, TimeZone.getDefault(), Locale.getDefault(), lenient);
	}
	
	public CalendarDateFormat(String pattern, TimeZone timezone, Locale locale, boolean lenient) {
		// The locale falls back to the default here because the super call must come first.
		super(pattern, locale != null ? locale : Locale.getDefault());
		if (datePattern.matcher(pattern).matches()) timezone = null;
		if (timezone == null) timezone = TimeZone.getDefault();
		if (locale == null) locale = Locale.getDefault();
		super.calendar = new SyncedCalendar(this, timezone, locale);
		// Runs after the calendar swap, because setLenient applies to whatever calendar the format
		// currently holds, which is now the SyncedCalendar.
		this.setLenient(lenient);
		calendar = Calendar.getInstance(timezone, locale);
		setTimeZone(timezone);
	}
	
	public Date parseRelativeTo(String text, Date date) throws ParseException {
		calendar.setTime(date);
		return super.parse(text);
	}
	
	public void setCalendarTime(Date theDate) {
		// A null date clears every field of the reference calendar instead of setting its time.
		if (theDate == null) {
			calendar.clear();
			if (!PritaliaException.controlFlag) {
				return;
			}
		}
		calendar.setTime(theDate);
	}
	
	public Date getCalendarTime() {
		return calendar.getTime();
	}
	
	public void setLenientFlag(boolean flag) {
		this.lenientFlag = flag;
	}

	static Calendar _access$000(CalendarDateFormat format) {
		return format.calendar;
	}

	static boolean _access$100(CalendarDateFormat format) {
		return format.lenientFlag;
	}
}
