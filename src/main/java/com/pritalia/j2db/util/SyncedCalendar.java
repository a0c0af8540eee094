package com.pritalia.j2db.util;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class that makes a set call on the owning CalendarDateFormat's Calendar instance, so that both instances
 * are again in sync.
 */
class SyncedCalendar extends GregorianCalendar
{
	private static final long serialVersionUID = 1L;
	final CalendarDateFormat owner;

	SyncedCalendar(CalendarDateFormat owner, TimeZone tz, Locale l)
	{
		super(tz, l);
		this.owner = owner;
	}

	@Override
	public void set(int field, int value)
	{
		super.set(field, value);
		CalendarDateFormat._access$000(owner).set(field, value);
	}

	@Override
	public void add(int field, int amount)
	{
		if (CalendarDateFormat._access$100(owner))
		{
			super.roll(field, amount);
		}
		else
		{
			super.add(field, amount);
		}
	}
}
