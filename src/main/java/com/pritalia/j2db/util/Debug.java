package com.pritalia.j2db.util;

import org.apache.log4j.Logger;

/**
 * Static logging facade of the application; everything goes to the log4j 1.2 logger named after this class.
 * Tracing is a switch of its own: while it is on, {@link #trace(Object)} messages are written at INFO level.
 */
public class Debug
{
	private static volatile Logger logger = Logger.getLogger(Debug.class);

	private static volatile boolean tracing = logger.isTraceEnabled();

	private Debug()
	{
	}

	/**
	 * Picks up the logging configuration again, after the logging system was (re)configured.
	 */
	public static void init()
	{
		logger = Logger.getLogger(Debug.class);
		tracing = tracing || logger.isTraceEnabled();
	}

	/**
	 * @return true when trace messages are written
	 */
	public static boolean tracing()
	{
		return tracing;
	}

	/**
	 * Switches tracing on when it is off and off when it is on.
	 */
	public static void toggleTracing()
	{
		tracing = !tracing;
		logger.info("Tracing " + (tracing ? "enabled" : "disabled"));
	}

	public static void trace(Object message)
	{
		if (tracing) logger.info(message);
	}

	public static void trace(Object message, Throwable t)
	{
		if (tracing) logger.info(message, t);
	}

	public static void trace(Throwable t)
	{
		if (tracing) logger.info(t.getMessage(), t);
	}

	public static void debug(Object message)
	{
		logger.debug(message);
	}

	public static void debug(Object message, Throwable t)
	{
		logger.debug(message, t);
	}

	public static void log(Object message)
	{
		logger.info(message);
	}

	public static void log(Object message, Throwable t)
	{
		logger.info(message, t);
	}

	public static void log(Throwable t)
	{
		logger.info(t.getMessage(), t);
	}

	public static void warn(Object message)
	{
		logger.warn(message);
	}

	public static void warn(Object message, Throwable t)
	{
		logger.warn(message, t);
	}

	public static void warn(Throwable t)
	{
		logger.warn(t.getMessage(), t);
	}

	public static void error(Object message)
	{
		logger.error(message);
	}

	public static void error(Object message, Throwable t)
	{
		logger.error(message, t);
	}

	public static void error(Throwable t)
	{
		logger.error(t.getMessage(), t);
	}
}
