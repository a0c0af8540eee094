/*
 * Tracks timed actions for one context. startAction registers a running PerformanceTiming under a
 * fresh id, intervalAction marks its interval, and endAction removes it and feeds its times into
 * the shared aggregator as one record.
 */
package com.pritalia.j2db.server.shared;

import com.pritalia.j2db.util.UUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Performance data of one context: the actions running now and the sums of the finished ones.
 */
public class PerformanceData
{
	private final Map<UUID, PerformanceTiming> startedActions = new ConcurrentHashMap<UUID, PerformanceTiming>();
	private final PerformanceAggregator aggregator = new PerformanceAggregator();

	public UUID startAction(String action, long startTimeMS, int type, String clientUUID)
	{
		PerformanceTiming timing = new PerformanceTiming(action, type, startTimeMS, clientUUID);
		// The key is the timing's random id, which is also the handle that callers pass back
		// later.
		startedActions.put(timing.getID(), timing);
		return timing.getID();
	}

	public void intervalAction(UUID id)
	{
		if (id == null) return;
		PerformanceTiming timing = startedActions.get(id);
		if (timing != null) timing.setIntervalTime();
	}

	public void endAction(UUID id)
	{
		endAction(id, null);
	}

	public void endAction(UUID id, String clientUUID)
	{
		if (id == null) return;
		// Removing the timing before aggregating it means a second endAction with the same id
		// finds nothing and adds no sample.
		PerformanceTiming timing = startedActions.remove(id);
		if (timing != null)
		{
			// If no interval was marked, the interval time equals the running time at this moment.
			aggregator.addTiming(timing.getAction(), timing.getIntervalTimeMS(), timing.getRunningTimeMS(), timing.getType(), null, 1);
		}
	}

	public PerformanceTiming[] getStartedActions()
	{
		// Returns a snapshot array of the actions still running.
		return startedActions.values().toArray(new PerformanceTiming[0]);
	}

	public PerformanceAggregator getAggregator()
	{
		return aggregator;
	}

	public PerformanceTimingAggregate[] toArray()
	{
		return aggregator.toArray();
	}
}
