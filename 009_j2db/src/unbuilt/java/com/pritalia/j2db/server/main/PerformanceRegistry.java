/*
 * Keeps one PerformanceData per context name in a concurrent map and sends timing events to it,
 * creating the entry on first use. addPerformanceTiming chooses start, end or finished timing from
 * the sign of the time value. getActiveTimings and clearPerformanceData both read started actions
 * through getStartedActions. Clearing swaps in a fresh PerformanceData that carries over only
 * still-active actions, so aggregates reset while running actions keep their start times.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IPerfomanceRegistry;
import com.pritalia.j2db.server.shared.PerformanceData;
import com.pritalia.j2db.server.shared.PerformanceTiming;
import com.pritalia.j2db.server.shared.PerformanceTimingAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Central registry to keep track of all performance data
 */
public class PerformanceRegistry implements IPerfomanceRegistry
{
	/**
	 * ConcurrentHashMap rejects null keys, so callers that may pass null go through
	 * getPerformanceData.
	 */
	private final ConcurrentMap<String, PerformanceData> performanceDataMap = new ConcurrentHashMap<String, PerformanceData>();
	private static final String defaultContext;

	static
	{
		// Each character is XORed with a key picked by its position modulo 5, and the result is
		// interned once at class load.
		char[] charArray = "".toCharArray();
		for (int k = 0; k < charArray.length; k++)
		{
			int key;
			switch (k % 5)
			{
				case 0:
					key = 59;
					break;
				case 1:
					key = 22;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 50;
					break;
			}
			charArray[k] = (char)(charArray[k] ^ key);
		}
		defaultContext = new String(charArray).intern();
	}

	/**
	 * @param context;
	 * @return the <code>PerformanceData</code> for the <code>context</code> in question;
	 */
	@Override
	public PerformanceData getPerformanceData(String context)
	{
		// Null is mapped to the default key because the concurrent map cannot hold a null key.
		if (context == null)
		{
			context = defaultContext;
		}
		PerformanceData performanceData = performanceDataMap.get(context);
		if (performanceData == null)
		{
			PerformanceData newPerformanceData = new PerformanceData();
			// putIfAbsent settles a race: if another thread stored an entry after the get above,
			// that instance is returned and ours is discarded, so every caller for one context
			// shares the same PerformanceData.
			performanceData = performanceDataMap.putIfAbsent(context, newPerformanceData);
			if (performanceData == null) performanceData = newPerformanceData;
		}
		return performanceData;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.server.shared.IPerfomanceRegistry#addPerformanceTiming(java.lang.String, java.lang.String, long)
	 */
	@Override
	public void addPerformanceTiming(String context, String actionName, long timeInMilliseconds)
	{
		PerformanceData performanceData = getPerformanceData(context);
		// The sign selects the event. For example, -1500 starts actionName with 1500, 0 ends it,
		// and 250 records a finished timing with 250 as both values and type 8. Math.abs leaves
		// Long.MIN_VALUE negative.
		if (timeInMilliseconds < 0)
		{
			performanceData.startAction(actionName, Math.abs(timeInMilliseconds), 8);
		}
		else if (timeInMilliseconds == 0)
		{
			performanceData.endAction(actionName);
		}
		else
		{
			performanceData.addTiming(actionName, timeInMilliseconds, timeInMilliseconds, 8);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.server.shared.IPerfomanceRegistry#getPerformanceTimingContexts()
	 */
	@Override
	public String[] getPerformanceTimingContexts()
	{
		// Returns a snapshot; the size is only a sizing hint, and toArray copes with keys added or
		// removed meanwhile.
		return performanceDataMap.keySet().toArray(new String[performanceDataMap.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.server.shared.IPerfomanceRegistry#getActiveTimings()
	 */
	@Override
	public Map<String, PerformanceTiming[]> getActiveTimings()
	{
		Map<String, PerformanceTiming[]> toReturnMap = new HashMap<String, PerformanceTiming[]>();
		for (String identifier : getPerformanceTimingContexts())
		{
			// Going through getPerformanceData means a context removed meanwhile is added back
			// empty rather than yielding null.
			PerformanceTiming[] timings = getPerformanceData(identifier).getStartedActions();
			if (timings != null && timings.length > 0)
			{
				toReturnMap.put(identifier, timings);
			}
		}
		return toReturnMap;
	}

	@Override
	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.server.shared.IPerfomanceRegistry#clearPerformanceData(java.lang.String)
	 */
	public void clearPerformanceData(String context)
	{
		// keep the started actions that are still active
		List<PerformanceTiming> removedTimings = new ArrayList<PerformanceTiming>();
		// Unlike getPerformanceData, this does not default a null context, so the context must be
		// non-null.
		if (performanceDataMap.get(context) != null)
		{
			for (PerformanceTiming startedTiming : performanceDataMap.get(context).getStartedActions())
			{
				PerformanceTiming[] actions = getActiveTimings().get(context);
				if (actions != null && actions.length > 0)
				{
					for (PerformanceTiming action : actions)
					{
						if (startedTiming.equals(action))
						{
							removedTimings.add(startedTiming);
							break;
						}
					}
				}
			}
		}
		PerformanceData performanceData = new PerformanceData();
		if (removedTimings.size() > 0)
		{
			for (PerformanceTiming timing : removedTimings)
			{
				// Restarting with the original start time and type keeps the elapsed time of
				// running actions.
				performanceData.startAction(timing.getAction(), timing.getStartTimeMS(), timing.getType());
			}
		}
		// replace acts only on an existing key, so clearing an unknown context creates no entry.
		performanceDataMap.replace(context, performanceData);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pritalia.j2db.server.shared.IPerfomanceRegistry#getPerformanceTiming(java.lang.String)
	 */
	@Override
	public PerformanceTimingAggregate[] getPerformanceTiming(String context)
	{
		if (performanceDataMap.get(context) != null)
		{
			return performanceDataMap.get(context).toArray();
		}
		// Callers always get an array, empty for an unknown context.
		return new PerformanceTimingAggregate[] { };
	}
}
