/*
 * Accumulates the finished runs of one action: the record count, total and interval sums, and min
 * and max totals. It is synchronized per instance so concurrent updates and reads stay consistent.
 */
package com.pritalia.j2db.server.shared;

import java.io.Serializable;

/**
 * The summed timings of all finished runs of one action.
 */
public class PerformanceTimingAggregate implements Serializable
{
	private final String action;
	private final int type;
	private long count;
	private long totalTimeMS;
	private long totalIntervalTimeMS;
	/**
	 * Starting at MAX_VALUE lets the first sample become the minimum.
	 */
	private long minTimeMS = Long.MAX_VALUE;
	private long maxTimeMS;

	public PerformanceTimingAggregate(String action, int type)
	{
		this.action = action;
		this.type = type;
	}

	public synchronized void updateTime(long intervalMS, long totalMS, int nrecords)
	{
		// The count grows by nrecords rather than by 1, so the averages are per record; for
		// example, a 300 ms total with 3 records gives an average of 100. Min and max still
		// compare each call's total.
		count += nrecords;
		totalTimeMS += totalMS;
		totalIntervalTimeMS += intervalMS;
		if (totalMS < minTimeMS) minTimeMS = totalMS;
		if (totalMS > maxTimeMS) maxTimeMS = totalMS;
	}

	public String getAction()
	{
		return action;
	}

	public int getType()
	{
		return type;
	}

	public synchronized long getCount()
	{
		return count;
	}

	public synchronized long getTotalTimeMS()
	{
		return totalTimeMS;
	}

	public synchronized long getMinTimeMS()
	{
		// While the count is 0 this returns 0, so the MAX_VALUE starting point is never reported.
		return count == 0 ? 0 : minTimeMS;
	}

	public synchronized long getMaxTimeMS()
	{
		return maxTimeMS;
	}

	public synchronized long getAverageTimeMS()
	{
		return count == 0 ? 0 : totalTimeMS / count;
	}

	public synchronized long getAverageIntervalTimeMS()
	{
		return count == 0 ? 0 : totalIntervalTimeMS / count;
	}
}
