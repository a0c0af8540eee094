/*
 * Runs one eviction pass on a GenericObjectPool, then reschedules itself on the application
 * server's executor after period milliseconds, so passes repeat for as long as period stays
 * positive.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

class IdleConnectionEvictor implements Runnable
{
	/**
	 * Volatile so a setPeriod call from another thread is seen by the next run; a value of zero or
	 * less ends the chain, because run then neither evicts nor reschedules.
	 */
	private volatile long period;
	private final GenericObjectPool pool;
	private static final String evictErrorMessage = decode("");

	private IdleConnectionEvictor(long period, GenericObjectPool pool)
	{
		this.period = period;
		this.pool = pool;
	}

	public void setPeriod(long period)
	{
		this.period = period;
	}

	public void run()
	{
		if (period > 0)
		{
			try
			{
				pool.evict();
			}
			catch (Exception e)
			{
				// Failures are only logged, so one failed pass does not stop later passes from
				// being scheduled.
				Debug.error(evictErrorMessage, e);
			}

			// Checked again after evicting because setPeriod may have changed it meanwhile; for
			// example, a period of 60000 schedules the next pass one minute later.
			if (period > 0)
			{
				ApplicationServerRegistry.get().getExecutor().schedule(this, period, TimeUnit.MILLISECONDS);
			}
		}
	}

	// the string is stored XOR-encoded and decoded once when the class is loaded
	private static String decode(String s)
	{
		char c[] = s.toCharArray();
		for (int i1 = 0; i1 < c.length; i1++)
		{
			int key;
			switch (i1 % 5)
			{
				case 0 :
					key = 127;
					break;
				case 1 :
					key = 39;
					break;
				case 2 :
					key = 91;
					break;
				case 3 :
					key = 118;
					break;
				default :
					key = 124;
					break;
			}
			c[i1] = (char)(c[i1] ^ key);
		}
		return (new String(c)).intern();
	}
}
