/*
 * Log4j appender plugin that keeps recent events in a named in-memory message window instead of
 * writing them out. Construction creates the window under the appender's name with the configured
 * size, which defaults to 1000. Each append converts the event to a simple message, formatting its
 * time with the optional date pattern, and adds it to that window.
 */
package com.pritalia.j2db.log4j.appender;

import com.pritalia.j2db.log4j.logging.Log4JHTMLTableLayout;
import com.pritalia.j2db.log4j.logging.SimpleLogMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = SlidingWindowAppender.PLUGIN_NAME, category = "Core", elementType = "appender", printObject = true)
public class SlidingWindowAppender extends AbstractAppender
{
	public static final String PLUGIN_NAME = "SlidingWindow";

	private final DateFormat dateFormat;

	@PluginFactory
	public static SlidingWindowAppender createAppender(
		@PluginAttribute("name") String name,
		@PluginAttribute(value = "windowSize", defaultInt = 1000) int windowSize,
		@PluginAttribute("dateTimeFormat") String dateTimeFormat)
	{
		return new SlidingWindowAppender(name, windowSize, dateTimeFormat);
	}

	private SlidingWindowAppender(String name, int windowSize, String dateTimeFormat)
	{
		// Passes no filter and no layout; formatting is done by
		// Log4JHTMLTableLayout.createSimpleLogMessage instead.
		super(name, null, null, false);
		// Without a dateTimeFormat attribute the format stays null, and null is passed on at each
		// append.
		this.dateFormat = dateTimeFormat == null ? null : new SimpleDateFormat(dateTimeFormat);
		SimpleLogMessage.createMessageWindow(name, windowSize);
	}

	@Override
	public void append(LogEvent event)
	{
		// The window is looked up by name on every event, so it must exist under this appender's
		// name, as the constructor ensures.
		SimpleLogMessage.getMessageWindow(getName()).append(Log4JHTMLTableLayout.createSimpleLogMessage(event, dateFormat));
	}
}
