/*
 * Orders timings by total time, largest first, so a 500 ms timing comes before a 120 ms one; equal
 * totals fall back to comparing the action strings in ascending order.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.dataprocessing.PerformanceData.PerformanceTiming;

import java.util.Comparator;

class PerformanceTimingComparator implements Comparator<PerformanceTiming>
{
	public int compare(PerformanceTiming o1, PerformanceTiming o2)
	{
		final long t1 = o1.getTotalTimeMS();
		final long t2 = o2.getTotalTimeMS();
		if (t1 == t2)
		{
			// same times, sort by action string
			return o1.getAction().compareTo(o2.getAction());
		}
		return Long.compare(t2, t1);
	}
}
