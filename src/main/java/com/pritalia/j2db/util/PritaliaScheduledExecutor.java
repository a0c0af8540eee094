package com.pritalia.j2db.util;

/**
 * The application's thread pool that also schedules (see {@link SchedulingThreadPool}).
 */
public class PritaliaScheduledExecutor extends SchedulingThreadPool
{
	public PritaliaScheduledExecutor()
	{
		this(3, 30, 3);
	}

	public PritaliaScheduledExecutor(int minSize, int maxSize, int schedulerSize)
	{
		super(minSize, maxSize, schedulerSize);
	}
}
