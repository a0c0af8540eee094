package com.pritalia.j2db.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shares equal values of query results (strings, numbers) through a bounded cache, so that many rows hold one instance;
 * a maximum size of 0 switches it off.
 */
public class Internalize
{
	private static volatile int maxSize = 0;

	private static final Map<Object, Object> cache = new LinkedHashMap<Object, Object>(256, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
		{
			return size() > maxSize;
		}
	};

	public static void setMaxSize(int size)
	{
		synchronized (cache)
		{
			maxSize = Math.max(0, size);
			if (maxSize == 0) cache.clear();
		}
	}

	public static int getMaxSize()
	{
		return maxSize;
	}

	/**
	 * Replaces the strings and numbers in values by the shared instances.
	 */
	public static void intern(Object[] values)
	{
		if (values == null || maxSize == 0) return;
		synchronized (cache)
		{
			for (int i = 0; i < values.length; i++)
			{
				Object value = values[i];
				if (value instanceof String || value instanceof Number)
				{
					Object shared = cache.get(value);
					if (shared == null || shared.getClass() != value.getClass())
					{
						cache.put(value, value);
					}
					else
					{
						values[i] = shared;
					}
				}
			}
		}
	}
}
