/*
 * Runs one eviction pass on a GenericObjectPool and then schedules itself again on the executor
 * from ApplicationServerRegistry, so passes repeat while the interval stays positive. Setting the
 * interval to zero or less ends the cycle.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

class EvictionTask implements Runnable
{
	/**
	 * Volatile because setIntervalMillis may run on another thread while run reads this value.
	 */
	private volatile long intervalMillis;
	private final GenericObjectPool pool;

	private EvictionTask(long evictionIntervalMillis, GenericObjectPool evictingPool)
	{
		intervalMillis = evictionIntervalMillis;
		pool = evictingPool;
	}

	// package-level constructor used by the pool, the last argument is not used
	EvictionTask(long evictionIntervalMillis, GenericObjectPool evictingPool, EvictionTask ignored)
	{
		this(evictionIntervalMillis, evictingPool);
	}

	public void setIntervalMillis(long intervalMillis)
	{
		this.intervalMillis = intervalMillis;
	}

	@Override
	public void run()
	{
		// A non-positive interval makes the task a no-op, so a stopped task that fires once more
		// does nothing.
		if (intervalMillis > 0)
		{
			try
			{
				pool.evict();
			}
			catch (Exception e)
			{
				// Errors are logged, not thrown, so rescheduling below still happens.
				Debug.error(errorMessage, e);
			}
			// Read again after eviction, so an interval set to zero during the pass stops
			// rescheduling; 30000 reschedules 30 seconds later.
			if (intervalMillis > 0)
			{
				ApplicationServerRegistry.get().getExecutor().schedule(this, intervalMillis, TimeUnit.MILLISECONDS);
			}
		}
	}

	private static final String errorMessage;
	static
	{
		char[] oarr;
		int len;

		String crypted = "";
		oarr = crypted.toCharArray();
		len = oarr.length;
		for (int i = 0; i < len; i++)
		{
			char c = oarr[i];
			switch (i % 5)
			{
				case 0:
					c ^= '8';
					break;
				case 1:
					c ^= '7';
					break;
				case 2:
					c ^= '~';
					break;
				case 3:
					c ^= '\u001d';
					break;
				default:
					c ^= 'A';
					break;
			}
			oarr[i] = c;
		}

		errorMessage = new String(oarr).intern();
	}

}
