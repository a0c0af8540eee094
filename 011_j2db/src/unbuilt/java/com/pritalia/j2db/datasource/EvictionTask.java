/*
 * Evicts idle objects from a GenericObjectPool and then reschedules itself on the application
 * server's executor after each run. The interval is volatile, so a setIntervalMillis call from
 * another thread is seen at the next run. Zero or less stops the chain, because run then neither
 * evicts nor reschedules.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

class EvictionTask implements Runnable
{
	private volatile long intervalMillis;

	private final GenericObjectPool pool;

	private EvictionTask(long intervalMillis, GenericObjectPool pool)
	{
		this.intervalMillis = intervalMillis;
		this.pool = pool;
	}

	public void setIntervalMillis(long intervalMillis)
	{
		this.intervalMillis = intervalMillis;
	}

	@Override
	public void run()
	{
		// The caller must schedule the first run; run only schedules the ones that follow.
		if (intervalMillis > 0)
		{
			try
			{
				pool.evict();
			}
			catch (Exception e)
			{
				// A failed eviction is only logged, so the chain of runs continues.
				Debug.error(logTag, e);
			}
			// Rechecked so that an interval cleared during eviction stops the rescheduling.
			if (intervalMillis > 0) ApplicationServerRegistry.get().getExecutor().schedule(this, intervalMillis, TimeUnit.MILLISECONDS);
		}
	}

	// package-level access to the private constructor; the last argument is ignored
	EvictionTask(long intervalMillis, GenericObjectPool pool, EvictionTask marker)
	{
		this(intervalMillis, pool);
	}

	private static final String logTag;

	// decodes the string: every character is XORed with a repeating five-value key
	static
	{
		int[] key = { 13, 107, 31, 97, 22 };
		char[] cs = "".toCharArray();
		int r = 0;
		do
		{
			cs[r] = (char)(cs[r] ^ key[r % 5]);
			r++;
		}
		while (r < cs.length);
		logTag = new String(cs).intern();
	}
}
