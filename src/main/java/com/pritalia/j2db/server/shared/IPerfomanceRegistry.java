/*
 * Gives access to performance data keyed by a context string; getPerformanceTimingContexts lists
 * the contexts, which the per-context lookups and clearPerformanceData then take.
 */
package com.pritalia.j2db.server.shared;

import java.util.Date;
import java.util.Map;

/**
 * Performance data per context (a server name, a client).
 */
public interface IPerfomanceRegistry
{
	public PerformanceData getPerformanceData(String context);

	public Date getLastCleared(String context);

	public String[] getPerformanceTimingContexts();

	public Map<String, PerformanceTiming[]> getActiveTimings();

	public void clearPerformanceData(String context);

	public PerformanceTimingAggregate[] getPerformanceTiming(String context);
}
