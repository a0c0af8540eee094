/*
 * Sums timing samples per action name in a concurrent map. A sample may carry sub-action
 * aggregates, and these are folded in as their own entries. toArray returns a snapshot sorted by
 * total time.
 */
package com.pritalia.j2db.server.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sums the timings of finished actions per action.
 */
public class PerformanceAggregator
{
	private final Map<String, PerformanceTimingAggregate> aggregates = new ConcurrentHashMap<String, PerformanceTimingAggregate>();

	public void addTiming(String action, long intervalMS, long totalMS, int type, Map<String, PerformanceTimingAggregate> subActionTimings, int nrecords)
	{
		// Null actions are dropped, and ConcurrentHashMap also rejects null keys.
		if (action == null) return;
		PerformanceTimingAggregate aggregate = aggregates.get(action);
		if (aggregate == null)
		{
			aggregate = new PerformanceTimingAggregate(action, type);
			// If two threads race to create the same action, putIfAbsent keeps the first aggregate
			// and the loser adopts it, so no samples are lost; the cast relies on the field being
			// a ConcurrentHashMap.
			PerformanceTimingAggregate existing = ((ConcurrentHashMap<String, PerformanceTimingAggregate>)aggregates).putIfAbsent(action, aggregate);
			if (existing != null) aggregate = existing;
		}
		aggregate.updateTime(intervalMS, totalMS, nrecords);
		if (subActionTimings != null)
		{
			for (PerformanceTimingAggregate sub : subActionTimings.values())
			{
				// Each sub-aggregate is added as one sample of its average interval and total
				// time, with its count as records; for example, count 3 and total 300 ms add 300
				// ms and 3 to the count. The null argument stops the recursion at one level.
				addTiming(sub.getAction(), sub.getAverageIntervalTimeMS(), sub.getTotalTimeMS(), sub.getType(), null, (int)sub.getCount());
			}
		}
	}

	/**
	 * @return the aggregates, the one with the most total time first
	 */
	public PerformanceTimingAggregate[] toArray()
	{
		List<PerformanceTimingAggregate> list = new ArrayList<PerformanceTimingAggregate>(aggregates.values());
		Collections.sort(list, new Comparator<PerformanceTimingAggregate>()
		{
			public int compare(PerformanceTimingAggregate o1, PerformanceTimingAggregate o2)
			{
				// Sorts by descending total; Long.compare avoids the overflow that subtracting two
				// longs could cause.
				return Long.compare(o2.getTotalTimeMS(), o1.getTotalTimeMS());
			}
		});
		return list.toArray(new PerformanceTimingAggregate[list.size()]);
	}
}
