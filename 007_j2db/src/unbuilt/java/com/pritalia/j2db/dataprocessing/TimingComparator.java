package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.shared.PerformanceTiming;

import java.util.Comparator;

class TimingComparator implements Comparator<PerformanceTiming>
{
	private TimingComparator()
	{
		super();
	}

	public int compare(PerformanceTiming o1, PerformanceTiming o2)
	{
		long time1 = o1.getTotalTimeMS();
		long time2 = o2.getTotalTimeMS();
		if (time1 == time2)
		{
			return o1.getAction().compareTo(o2.getAction());
		}
		else
		{
			// Longer totals sort first, and equal totals are ordered by action name.
			return Long.compare(time2, time1);
		}
	}

	// package access to the private constructor
	TimingComparator(TimingComparator ignored)
	{
		this();
	}
}
