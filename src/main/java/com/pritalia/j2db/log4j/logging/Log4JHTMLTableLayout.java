/*
 * Turns a log4j event into a SimpleLogMessage, formatting the date and flattening the thrown
 * exception to text.
 */
package com.pritalia.j2db.log4j.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

import org.apache.logging.log4j.core.LogEvent;

/**
 * The rows of the log view's table: a log event as a {@link SimpleLogMessage}.
 */
public class Log4JHTMLTableLayout
{
	public static SimpleLogMessage createSimpleLogMessage(LogEvent event, DateFormat dateFormat)
	{
		Date date = new Date(event.getTimeMillis());
		String throwable = null;
		// The stack trace is printed to a string only when the event carries a throwable;
		// otherwise the field stays null.
		if (event.getThrown() != null)
		{
			StringWriter sw = new StringWriter();
			event.getThrown().printStackTrace(new PrintWriter(sw));
			throwable = sw.toString();
		}
		// Without a date format, Date.toString gives the date text.
		return new SimpleLogMessage(dateFormat != null ? dateFormat.format(date) : date.toString(), event.getLevel().name(), event.getLoggerName(),
			event.getMessage().getFormattedMessage(), throwable);
	}
}
