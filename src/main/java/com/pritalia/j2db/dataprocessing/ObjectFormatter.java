package com.pritalia.j2db.dataprocessing;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Formats a record's value for display: dates and numbers in the default formats of the client's locale, anything else as its text.
 */
public class ObjectFormatter
{
	public static String formatObject(Object value, Properties settings)
	{
		if (value == null) return "";
		if (value instanceof Date) return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format((Date)value);
		if (value instanceof Number) return NumberFormat.getInstance().format(value);
		return value.toString();
	}
}
