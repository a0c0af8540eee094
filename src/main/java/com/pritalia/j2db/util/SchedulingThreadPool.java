/*
 * Runs tasks on a pool with an unbounded queue, whose core size execute grows and shrinks itself,
 * and creates a DelegateScheduler on the first timed schedule call. Shutdown, termination, remove,
 * counts, thread factory and rejection handler are applied to both executors, so callers see one
 * service. Every forwarding method checks scheduler for null first.
 */
package com.pritalia.j2db.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SchedulingThreadPool extends ThreadPoolExecutor implements ScheduledExecutorService
{
	private final Runnable idleWorker;
	private final int minPoolSize;
	private final int schedulerPoolSize;
	/**
	 * Volatile because only creation takes the lock; the forwarding methods read it without one.
	 */
	private volatile ScheduledThreadPoolExecutor scheduler;

	public SchedulingThreadPool(int minSize, int maxSize, int schedulerDelegateMaxSize)
	{
		// With an unbounded queue the standard executor never adds threads beyond the core size,
		// so execute raises the core size itself to reach maxSize.
		super(minSize, maxSize, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		idleWorker = new NoOpRunnable(this);
		minPoolSize = minSize;
		schedulerPoolSize = schedulerDelegateMaxSize;
	}

	/**
	 * Synchronized so concurrent first calls build only one delegate; later factory or handler
	 * changes reach it through the overridden setters.
	 */
	private synchronized ScheduledExecutorService getScheduler()
	{
		if (scheduler == null)
		{
			scheduler = new DelegateScheduler(this, schedulerPoolSize, getThreadFactory(), getRejectedExecutionHandler());
		}
		return scheduler;
	}

	/**
	 * {@inheritDoc}
	 */
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit)
	{
		return getScheduler().schedule(command, delay, unit);
	}

	/**
	 * {@inheritDoc}
	 */
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit)
	{
		return getScheduler().schedule(callable, delay, unit);
	}

	/**
	 * {@inheritDoc}
	 */
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
	{
		return getScheduler().scheduleAtFixedRate(command, initialDelay, period, unit);
	}

	/**
	 * {@inheritDoc}
	 */
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit)
	{
		return getScheduler().scheduleWithFixedDelay(command, initialDelay, delay, unit);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(Runnable task)
	{
		// Counts only this pool's busy threads, not the scheduler's.
		int active = super.getActiveCount();
		int pool = super.getCorePoolSize();
		// Example: core 4, active 4, max 8 sets core to 5, so the executor starts a new thread for
		// this task.
		if (active >= pool && super.getMaximumPoolSize() > pool)
		{
			setCorePoolSize(pool + 1);
			super.execute(task);
			return;
		}
		if (pool > minPoolSize && active + 1 < pool)
		{
			// shrink the core size back towards the number of busy threads
			int size = Math.max(minPoolSize, active + 1);
			setCorePoolSize(size);
			while (size++ < pool)
			{
				super.execute(idleWorker);
			}
		}
		super.execute(task);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTerminated()
	{
		return (scheduler == null || scheduler.isTerminated()) && super.isTerminated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown()
	{
		try
		{
			if (scheduler != null) scheduler.shutdown();
		}
		finally
		{
			super.shutdown();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Runnable> shutdownNow()
	{
		List<Runnable> result = new ArrayList<Runnable>();
		try
		{
			if (scheduler != null) result.addAll(scheduler.shutdownNow());
		}
		finally
		{
			// Runs even if the scheduler throws; scheduler tasks come first in the list.
			result.addAll(super.shutdownNow());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(Runnable runnable)
	{
		boolean result = super.remove(runnable);
		// The scheduler is asked only when this pool's queue lacks the task.
		if (result == false && scheduler != null) return scheduler.remove(runnable);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
	{
		long start = System.currentTimeMillis();
		boolean result = true;
		if (scheduler != null)
		{
			result = scheduler.awaitTermination(timeout, unit);
		}
		if (result)
		{
			// Time spent on the scheduler is deducted: timeout 10 s with 3 s spent leaves 7 s;
			// conversion truncates, so 2500 ms counts as 2 s.
			long spent = unit.convert(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS);
			result = super.awaitTermination(timeout - spent, unit);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setThreadFactory(ThreadFactory factory)
	{
		super.setThreadFactory(factory);
		if (scheduler != null)
		{
			scheduler.setThreadFactory(factory);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRejectedExecutionHandler(RejectedExecutionHandler handler)
	{
		super.setRejectedExecutionHandler(handler);
		if (scheduler != null)
		{
			scheduler.setRejectedExecutionHandler(handler);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getActiveCount()
	{
		// Sums both executors, so it can exceed the count execute uses for sizing.
		return (scheduler == null ? 0 : scheduler.getActiveCount()) + super.getActiveCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getCompletedTaskCount()
	{
		return (scheduler == null ? 0 : scheduler.getCompletedTaskCount()) + super.getCompletedTaskCount();
	}
}
