package com.pritalia.j2db.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Moves dates between the time zone of a client and that of the server, keeping the wall clock time:
 * a time that reads 10:00 in the one zone reads 10:00 in the other.
 */
public class TimezoneUtils
{
	private static long shift(long time, TimeZone from, TimeZone to)
	{
		if (from == null || to == null || from.equals(to)) return time;
		long wallClock = time + from.getOffset(time);
		return wallClock - to.getOffset(wallClock - to.getOffset(wallClock));
	}

	/**
	 * A date going to the client.
	 * @param toClientZone true: the server wall clock time is shown as it is in the client zone; false: the other way round
	 */
	public static long convertOutgoingDate(long time, TimeZone clientZone, TimeZone serverZone, boolean toClientZone)
	{
		return toClientZone ? shift(time, serverZone, clientZone) : shift(time, clientZone, serverZone);
	}

	/**
	 * A date coming from the client: the inverse of {@link #convertOutgoingDate(long, TimeZone, TimeZone, boolean)}.
	 */
	public static Date convertIncomingDate(Date date, TimeZone clientZone, TimeZone serverZone, boolean toClientZone)
	{
		if (date == null) return null;
		long time = toClientZone ? shift(date.getTime(), clientZone, serverZone) : shift(date.getTime(), serverZone, clientZone);
		if (date instanceof java.sql.Timestamp)
		{
			java.sql.Timestamp ts = new java.sql.Timestamp(time);
			ts.setNanos(((java.sql.Timestamp)date).getNanos());
			return ts;
		}
		if (date instanceof java.sql.Date) return new java.sql.Date(time);
		if (date instanceof java.sql.Time) return new java.sql.Time(time);
		return new Date(time);
	}
}
