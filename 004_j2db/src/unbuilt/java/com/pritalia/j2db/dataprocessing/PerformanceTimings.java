package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.dataprocessing.PerformanceData.PerformanceTiming;
import com.pritalia.j2db.util.SortedList;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the top performance timings per action and the currently running timings.
 */
public class PerformanceTimings
{
	private final SortedList<PerformanceTiming> sortedTimings = new SortedList<PerformanceTiming>(new PerformanceTimingComparator());
	private final Map<String, PerformanceTiming> timingsByAction = new HashMap<String, PerformanceTiming>(200);
	private final Map<String, PerformanceTiming> runningTimings = new HashMap<String, PerformanceTiming>();

	/**
	 * Record a timing for an action. Update its entry and put it back in the sortedTimings list.
	 * Also drop the smallest element from the sortedTiming list if it grows too big.
	 *
	 * @param action the action to record
	 * @param ms the time in ms
	 * @param type the type of the action
	 */
	synchronized void recordTiming(String action, long ms, int type)
	{
		PerformanceTiming timing = timingsByAction.get(action);
		if (timing == null)
		{
			timing = new PerformanceTiming(this, action, type);
			timingsByAction.put(action, timing);
		}

		sortedTimings.remove(timing);
		timing.updateTime(ms);
		sortedTimings.add(timing);

		// record only top 200.
		if (sortedTimings.size() > 200)
		{
			timing = sortedTimings.remove(200);
			timingsByAction.remove(timing.getAction());
		}
	}

	/**
	 * Forget all the recorded timings
	 */
	synchronized void clearTimings()
	{
		sortedTimings.clear();
		timingsByAction.clear();
	}

	/**
	 * Start timing an action. Add a recording in the runningTimings map
	 *
	 * @param action the action
	 * @param startTime when it started
	 * @param type the type
	 */
	synchronized void startTiming(String action, long startTime, int type)
	{
		final PerformanceTiming timing = new PerformanceTiming(this, action, type);
		timing.updateTime(startTime);

		runningTimings.put(action, timing);
	}

	/**
	 * Stop timing an action.  Remove from running and update recorded with total time
	 *
	 * @param action the action
	 */
	synchronized void stopTiming(String action)
	{
		final PerformanceTiming runningTiming = runningTimings.remove(action);
		if (runningTiming != null)
		{
			recordTiming(action, runningTiming.getRunningTimeMS(), runningTiming.getType());
		}
	}

	public synchronized PerformanceTiming[] getTopTimings()
	{
		return sortedTimings.toArray(new PerformanceTiming[sortedTimings.size()]);
	}

	public synchronized PerformanceTiming[] getRunningTimings()
	{
		return runningTimings.values().toArray(new PerformanceTiming[runningTimings.size()]);
	}
}
