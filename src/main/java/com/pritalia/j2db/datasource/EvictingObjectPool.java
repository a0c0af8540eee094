package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.shared.ApplicationServerRegistry;
import com.pritalia.j2db.server.shared.IApplicationServerSingleton;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * <code>GenericObjectPool</code> subclass that supports asynchrously evicting
 * idle connections using a task scheduled on the application server's executor
 * (instead of evicting connections asynchrously in a custom thread).
 */
class EvictingObjectPool extends GenericObjectPool
{

	/** The pooled data source this pool is associated with. */
	final PooledDataSource owner;
	/**
	 * Our eviction task as a class-level variable, so we can adjust it
	 * if/when required.
	 */
	private EvictionTask evictor = null;

	/**
	 * Create a new object pool.
	 *
	 * @param owner The owner of this pool.
	 */
	EvictingObjectPool(PooledDataSource owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Sets and starts the idle object eviction task.
	 *
	 * @param delay the eviction task execution cycle interval in ms, a zero or
	 * negative value causes the task not to be run.
	 */
	@Override
	protected synchronized void startEvictor(final long delay)
	{
		if (evictor != null)
		{
			evictor.setIntervalMillis(delay);
			if (!TransactionConnection.traceEnabled) return;
		}
		if (delay > 0)
		{
			IApplicationServerSingleton as = ApplicationServerRegistry.get();
			if (as != null)
			{
				ScheduledExecutorService executorService = as.getExecutor();
				if (executorService != null && !executorService.isShutdown())
				{
					evictor = new EvictionTask(delay, this, null);
					executorService.schedule(evictor, delay, TimeUnit.MILLISECONDS);
				}
			}
		}
	}
}
