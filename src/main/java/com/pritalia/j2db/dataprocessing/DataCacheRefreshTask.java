/*
 * Runnable that marks cached row managers as active and reschedules their flush timers. A null key
 * processes every cached entry and then flushes the cache; any other key processes only that one
 * entry.
 */
package com.pritalia.j2db.dataprocessing;

class DataCacheRefreshTask implements Runnable
{
	final String key;
	final DataCache cache;

	DataCacheRefreshTask(DataCache dataCache, String key)
	{
		this.cache = dataCache;
		this.key = key;
	}

	public void run()
	{
		if (key == null)
		{
			for (RowManager entry : cache.foundsetCache.values())
			{
				entry.updateActivityTimestamp();
				cache.updateFlushTimer(entry.getKey().getSource());
			}
			// The flush runs only after every entry's timestamp and timer have been updated.
			cache.flush();
		}
		else
		{
			RowManager entry = cache.foundsetCache.get(key);
			if (entry != null)
			{
				entry.updateActivityTimestamp();
				// Only the single-key path increments the timer before updating it; a key that is
				// not cached is ignored.
				cache.incFlushTimer(key);
				cache.updateFlushTimer(entry.getKey().getSource());
			}
		}
	}
}
