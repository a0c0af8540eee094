/*
 * Runs eviction on a GenericObjectPool as a task that reschedules itself on the application
 * server's shared executor. Each run evicts once, logs any failure with a fixed message, and
 * schedules the next run intervalMillis later; once the interval is zero or less, no further run
 * is scheduled and the chain ends.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.util.Debug;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

class PoolEvictor implements Runnable
{
	private final static String errorMessage;
	static
	{
		char[] chars = "".toCharArray(); //$NON-NLS-1$
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 24;
					break;
				case 1 :
					mask = 118;
					break;
				case 2 :
					mask = 125;
					break;
				case 3 :
					mask = 102;
					break;
				default :
					mask = 9;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		errorMessage = new String(chars).intern();
	}
	
	/**
	 * Volatile because setIntervalMillis may write it from another thread while run reads it on
	 * the executor.
	 */
	private volatile long intervalMillis;
	private final GenericObjectPool pool;

	private PoolEvictor(long intervalMillis, GenericObjectPool pool)
	{
		this.intervalMillis = intervalMillis;
		this.pool = pool;
	}

	public void setIntervalMillis(long intervalMillis)
	{
		this.intervalMillis = intervalMillis;
		// the next run decides whether to stop
	}

	@Override
	public void run()
	{
		if (intervalMillis > 0) // a non-positive interval stops the evictor
		{
			try
			{
				pool.evict();
			}
			catch (Exception e)
			{
				Debug.error(errorMessage, e);
			}
			// Read again after eviction so that an interval cleared during evict stops the chain
			// at once.
			if (intervalMillis > 0) // reschedule only while the interval is still positive
			{
				ApplicationServerRegistry.get().getExecutor().schedule(this, intervalMillis, TimeUnit.MILLISECONDS);
			}
		}
	}
}
