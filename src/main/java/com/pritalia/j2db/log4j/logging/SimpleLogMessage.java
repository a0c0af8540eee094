/*
 * Holds one log event as plain strings, together with a static registry of named message windows.
 * Each window keeps only its last entries, and its append and read methods are synchronized so
 * that they can run on different threads.
 */
package com.pritalia.j2db.log4j.logging;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A log event as the log view shows it; the named message windows keep the last events of the sliding window appenders.
 */
public class SimpleLogMessage
{
	/**
	 * The concurrent map is shared by all threads.
	 */
	private static final Map<String, MessageWindow> windows = new ConcurrentHashMap<String, MessageWindow>();

	public final String date;
	public final String level;
	public final String loggerName;
	public final String message;
	public final String throwable;

	public SimpleLogMessage(String date, String level, String loggerName, String message, String throwable)
	{
		this.date = date;
		this.level = level;
		this.loggerName = loggerName;
		this.message = message;
		this.throwable = throwable;
	}

	public static MessageWindow createMessageWindow(String name, int size)
	{
		MessageWindow window = new MessageWindow(size);
		// Creating a window under a name already in use replaces the earlier window in the map.
		windows.put(name, window);
		return window;
	}

	public static MessageWindow getMessageWindow(String name)
	{
		return windows.get(name);
	}

	/**
	 * The last messages, at most size of them.
	 */
	public static class MessageWindow
	{
		private final LinkedList<SimpleLogMessage> messages = new LinkedList<SimpleLogMessage>();
		private final int size;

		MessageWindow(int size)
		{
			this.size = size;
		}

		public synchronized void append(SimpleLogMessage message)
		{
			// The new message is added at the end and the oldest are removed until the size holds:
			// with size 3 holding a, b, c, appending d leaves b, c, d, and size 0 keeps nothing.
			messages.addLast(message);
			while (messages.size() > size)
			{
				messages.removeFirst();
			}
		}

		public synchronized List<SimpleLogMessage> getMessages()
		{
			// The copy is taken under the lock, so a reader can iterate it while appends go on.
			return new ArrayList<SimpleLogMessage>(messages);
		}
	}
}
