/*
 * Keeps performance timing data per context string in a concurrent map and creates each context's
 * PerformanceData lazily on first lookup. addPerformanceTiming uses the sign of the time to decide
 * whether a call starts, ends or records an action. getActiveTimings and clearPerformanceData read
 * the started actions back out. Clearing a context swaps in a new PerformanceData that carries
 * over only its still-started actions.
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

public class PerformanceRegistry implements IPerfomanceRegistry
{
	private final ConcurrentMap<String, PerformanceData> performanceDataByContext = new ConcurrentHashMap<String, PerformanceData>();
	private final static String defaultContext = "";

	@Override
	public PerformanceData getPerformanceData(String context)
	{
		// a null context falls back to the default context
		if (context == null) context = defaultContext;

		// Check, then putIfAbsent: if another thread inserted first, its instance wins and the one
		// built here is discarded, so all callers for a context share one object.
		PerformanceData contextData = performanceDataByContext.get(context);
		if (contextData == null)
		{
			contextData = new PerformanceData();
			PerformanceData previousValue = performanceDataByContext.putIfAbsent(context, contextData);
			if (previousValue != null) contextData = previousValue;
		}
		return contextData;
	}

	@Override
	public void addPerformanceTiming(String context, String action, long time_ms)
	{
		PerformanceData performanceData = getPerformanceData(context);
		// The sign of time_ms picks the operation. For example, -1500 starts the action with start
		// time 1500, 0 ends it, and 250 records a finished timing of 250 ms.
		if (time_ms < 0)
		{
			performanceData.startAction(action, Math.abs(time_ms), 8);
		}
		else if (time_ms == 0)
		{
			performanceData.endAction(action);
		}
		else
		{
			performanceData.addTiming(action, time_ms, time_ms, 8);
		}
	}

	@Override
	public String[] getPerformanceTimingContexts()
	{
		return performanceDataByContext.keySet().toArray(new String[performanceDataByContext.size()]);
	}

	/**
	 * @return maps context keys with started actions performance timings
	 */
	@Override
	public Map<String, PerformanceTiming[]> getActiveTimings()
	{
		Map<String, PerformanceTiming[]> activeTimings = new HashMap<String, PerformanceTiming[]>();
		// Contexts come from a snapshot array of the keys, and only contexts with at least one
		// started action go into the result.
		for (String context : getPerformanceTimingContexts())
		{
			PerformanceData data = getPerformanceData(context);
			PerformanceTiming[] startedActions = data.getStartedActions();
			if (startedActions != null && startedActions.length > 0)
			{
				activeTimings.put(context, startedActions);
			}
		}
		return activeTimings;
	}

	@Override
	public void clearPerformanceData(String context)
	{
		List<PerformanceTiming> activeActions = new ArrayList<PerformanceTiming>();
		if (performanceDataByContext.get(context) != null)
		{
			PerformanceTiming[] copyStartedActions = performanceDataByContext.get(context).getStartedActions();

			// Each started action is kept only if it equals an entry in a fresh getActiveTimings
			// result for this context.
			for (PerformanceTiming startedAction : copyStartedActions)
			{
				// keep only the started actions that are still active in this context
				Map<String, PerformanceTiming[]> activeTimings = getActiveTimings();
				PerformanceTiming[] timingsByContext = activeTimings.get(context);
				if (timingsByContext != null)
				{
					for (PerformanceTiming activeAction : timingsByContext)
					{
						if (startedAction.equals(activeAction))
						{
							activeActions.add(startedAction);
							break;
						}
					}
				}
			}
		}

		// The new data holds only the kept actions, restarted with their original start time and
		// type.
		PerformanceData cleaned = new PerformanceData();
		if (activeActions.size() > 0)
		{
			for (int i = 0; i < activeActions.size(); i++)
			{
				PerformanceTiming startedAction = activeActions.get(i);
				cleaned.startAction(startedAction.getAction(), startedAction.getStartTimeMS(), startedAction.getType());
			}
		}
		// replace acts only on an existing key, so clearing an unknown context adds no entry.
		performanceDataByContext.replace(context, cleaned);
	}

	@Override
	public PerformanceTimingAggregate[] getPerformanceTiming(String context)
	{
		// Unknown contexts yield an empty array rather than null.
		return performanceDataByContext.get(context) != null ? performanceDataByContext.get(context).toArray() : new PerformanceTimingAggregate[0];
	}
}
