package com.pritalia.j2db.util;

import org.apache.log4j.Level;

/**
 * Helpers for log levels given as log4j level numbers.
 */
public class LogUtils
{
	/**
	 * @return the name of the log4j level with that number (e.g. Level.WARN_INT), the number itself for an unknown one
	 */
	public static String getLogLevelString(int logLevel)
	{
		Level level = Level.toLevel(logLevel, null);
		return level != null ? level.toString() : String.valueOf(logLevel);
	}
}
