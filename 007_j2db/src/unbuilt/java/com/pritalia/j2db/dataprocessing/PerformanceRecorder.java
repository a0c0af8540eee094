/*
 * Keeps per-action timing totals, capped at the 200 actions with the largest totals, plus timings
 * that were started but not yet stopped. A started timing moves into the totals when it is
 * stopped, and all methods share the object's monitor.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.util.SortedList;

import java.util.HashMap;
import java.util.Map;

public class PerformanceRecorder
{
	private final static int MAX_ENTRIES = 200;

	/**
	 * Sorted by TimingComparator: longest total first, with ties ordered by action name.
	 */
	private final SortedList<PerformanceTiming> timingsByTime = new SortedList<PerformanceTiming>(new TimingComparator(null));
	private final Map<String, PerformanceTiming> timingsByAction = new HashMap<String, PerformanceTiming>(MAX_ENTRIES);

	private final Map<String, PerformanceTiming> runningTimings = new HashMap<String, PerformanceTiming>();

	synchronized void recordTiming(String action, long time, int type)
	{
		PerformanceTiming timing = timingsByAction.get(action);
		if (timing == null)
		{
			timing = new PerformanceTiming(action, type);
			timingsByAction.put(action, timing);
		}
		// The entry must leave the sorted list before its time changes, because its position
		// depends on the total; it is re-added afterwards.
		timingsByTime.remove(timing);
		timing.updateTime(time);
		timingsByTime.add(timing);
		if (timingsByTime.size() > MAX_ENTRIES)
		{
			// Index 200 is the 201st entry, the one with the smallest total, which can be the
			// timing just updated; it is dropped from both structures.
			timing = timingsByTime.remove(MAX_ENTRIES);
			timingsByAction.remove(timing.getAction());
		}
	}

	synchronized void clear()
	{
		// Running timings are left as they are.
		timingsByTime.clear();
		timingsByAction.clear();
	}

	synchronized void startTiming(String action, long time, int type)
	{
		PerformanceTiming timing = new PerformanceTiming(action, type);
		timing.updateTime(time);
		//wait for stop first time to keep time
		runningTimings.put(action, timing);
	}

	synchronized void stopTiming(String action)
	{
		// Stopping an action that was never started does nothing, and a second start for the same
		// action replaces the first.
		PerformanceTiming timing = runningTimings.remove(action);
		if (timing != null)
		{
			recordTiming(action, timing.getRunningTimeMS(), timing.getType());
		}
	}

	public synchronized PerformanceTiming[] getTimings()
	{
		return timingsByTime.toArray(new PerformanceTiming[timingsByTime.size()]);
	}

	public synchronized PerformanceTiming[] getRunningTimings()
	{
		return runningTimings.values().toArray(new PerformanceTiming[runningTimings.size()]);
	}

}
