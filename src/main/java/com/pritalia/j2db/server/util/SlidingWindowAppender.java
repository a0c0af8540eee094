package com.pritalia.j2db.server.util;

import java.util.LinkedList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that keeps the last events in memory (a window of WindowSize events) instead of writing them out; the log page of
 * the server shows them.
 */
public class SlidingWindowAppender extends AppenderSkeleton
{
	private final LinkedList<LoggingEvent> window = new LinkedList<LoggingEvent>();
	private int windowSize = 1000;

	public void setWindowSize(int windowSize)
	{
		this.windowSize = windowSize;
	}

	public int getWindowSize()
	{
		return windowSize;
	}

	@Override
	protected synchronized void append(LoggingEvent event)
	{
		window.addLast(event);
		while (window.size() > windowSize)
		{
			window.removeFirst();
		}
	}

	public synchronized void clearWindow()
	{
		window.clear();
	}

	/**
	 * The window's events that the filter lets through, with onlyOwn those of the product's own loggers only.
	 */
	public synchronized String formatBuffer(Filter filter, boolean onlyOwn)
	{
		String ownPrefix = SlidingWindowAppender.class.getName().substring(0, SlidingWindowAppender.class.getName().indexOf('.', 4) + 1);
		StringBuilder sb = new StringBuilder();
		if (layout.getHeader() != null) sb.append(layout.getHeader());
		for (LoggingEvent event : window)
		{
			if (filter != null && filter.decide(event) == Filter.DENY) continue;
			if (onlyOwn && !event.getLoggerName().startsWith(ownPrefix)) continue;
			sb.append(layout.format(event));
		}
		if (layout.getFooter() != null) sb.append(layout.getFooter());
		return sb.toString();
	}

	public boolean requiresLayout()
	{
		return true;
	}

	public synchronized void close()
	{
		closed = true;
		window.clear();
	}
}
