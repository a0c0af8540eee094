package com.pritalia.j2db.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * The scheduler of a {@link SchedulingThreadPool}: runs its delayed and periodic tasks with the pool's thread factory and rejection handler.
 */
class DelegateScheduler extends ScheduledThreadPoolExecutor
{
	private final SchedulingThreadPool pool;

	DelegateScheduler(SchedulingThreadPool pool, int poolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler)
	{
		super(Math.max(1, poolSize), threadFactory, handler);
		this.pool = pool;
		setMaximumPoolSize(Math.max(1, poolSize));
	}

	SchedulingThreadPool getPool()
	{
		return pool;
	}
}
