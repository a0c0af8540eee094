/*
 * Keeps one PerformanceData per context name in a concurrent map, created lazily on request, plus
 * the time each context was last cleared. Listing methods work on snapshots of the keys and
 * started actions. Clearing swaps in a fresh PerformanceData that restarts the still-running
 * actions, so active timings survive while finished data is dropped. Only getPerformanceData maps
 * a null context to the default one.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IPerfomanceRegistry;
import com.pritalia.j2db.server.shared.PerformanceData;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps track of performance data per context.
 */
public class PerformanceRegistry implements IPerfomanceRegistry
{
	/**
	 * Entries appear only through getPerformanceData; clearPerformanceData replaces them and
	 * nothing removes them.
	 */
	private final ConcurrentMap<String, PerformanceData> performanceData;
	/**
	 * Written only by clearPerformanceData, so a context that was never cleared has no entry and
	 * getLastCleared returns null.
	 */
	private final ConcurrentMap<String, Date> lastClearedTimes;
	private final static String defaultContext;
	static
	{
		defaultContext = decode("");
	}


	public PerformanceRegistry()
	{
		this.performanceData = new ConcurrentHashMap<String, PerformanceData>();
		lastClearedTimes = new ConcurrentHashMap<String, Date>();
	}

	// strings are stored XOR-scrambled with a repeating five value key
	private static String decode(String encoded)
	{
		// Each character is XORed with the key for its index modulo 5; for example, index 8 uses 8
		// % 5 = 3, which is key 41.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 118;
					break;
				case 1 :
					key = 92;
					break;
				case 2 :
					key = 37;
					break;
				case 3 :
					key = 41;
					break;
				default :
					key = 52;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Gets the performance data for a context, creating it when missing.
	 * 
	 * @param context identifier; use <code>null</code> for the default context
	 * 
	 * @return the performance data of the context
	 */
	@Override
	public PerformanceData getPerformanceData(String context)
	{
		String _context = context != null ? context : defaultContext;
		// A plain get avoids allocating on the common path. putIfAbsent then settles any race, so
		// all callers for one context share one instance and the losing new object is discarded.
		PerformanceData retval = performanceData.get(_context);
		if (retval == null)
		{
			retval = new PerformanceData();
			PerformanceData retval1 = performanceData.putIfAbsent(_context, retval);
			if (retval1 != null) retval = retval1;
		}

		return retval;
	}

	@Override
	public Date getLastCleared(String context)
	{
		// Null is not mapped to the default context here, and ConcurrentHashMap rejects null keys
		// with a NullPointerException.
		return lastClearedTimes.get(context);
	}

	@Override
	public String[] getPerformanceTimingContexts()
	{
		// A snapshot, so contexts added afterwards are not included.
		return performanceData.keySet().toArray(new String[performanceData.size()]);
	}

	@Override
	public Map<String, PerformanceTiming[]> getActiveTimings()
	{
		Map<String, PerformanceTiming[]> activeTimings = new HashMap<String, PerformanceTiming[]>();
		for (String key : getPerformanceTimingContexts())
		{
			PerformanceTiming[] startedActions = getPerformanceData(key).getStartedActions();
			// Contexts without started actions are left out of the result.
			if (startedActions != null && startedActions.length > 0)
			{
				activeTimings.put(key, startedActions);
			}
		}
		return activeTimings;
	}

	@Override
	public void clearPerformanceData(String context)
	{
		// Keeps the context's started actions that also appear, by equals, in a fresh
		// getActiveTimings result, which is recomputed for each action.
		List<PerformanceTiming> actionsToKeep = new ArrayList<PerformanceTiming>();
		if (performanceData.get(context) != null)
		{
			for (PerformanceTiming performanceTiming : performanceData.get(context).getStartedActions())
			{
				PerformanceTiming[] performanceTimings = getActiveTimings().get(context);
				if (performanceTimings != null)
				{
					for (PerformanceTiming t : performanceTimings)
					{
						if (performanceTiming.equals(t))
						{
							actionsToKeep.add(performanceTiming);
							break;
						}
					}
				}
			}
		}
		// Each kept action restarts with its original start time, type and client, so its duration
		// still counts from the real start.
		PerformanceData performanceTimings = new PerformanceData();
		if (actionsToKeep.size() > 0)
		{
			for (int j = 0; j < actionsToKeep.size(); j++)
			{
				PerformanceTiming pt = actionsToKeep.get(j);
				performanceTimings.startAction(pt.getAction(), pt.getStartTimeMS(), pt.getType(), pt.getClientUUID());
			}
		}
		// replace only acts on an existing key, so clearing an unknown context adds no data, yet
		// its clear time below is still recorded.
		performanceData.replace(context, performanceTimings);
		lastClearedTimes.put(context, new Date());
	}

	@Override
	public PerformanceTimingAggregate[] getPerformanceTiming(String context)
	{
		// An unknown context gives an empty array instead of null, and no entry is created for it.
		return performanceData.get(context) != null ? performanceData.get(context).toArray() : new PerformanceTimingAggregate[0];
	}
}
