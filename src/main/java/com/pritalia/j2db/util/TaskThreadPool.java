/*
 * Runs queued Runnables on a fixed set of daemon worker threads, which do not keep the JVM alive.
 * addTask and the count getters lock the handler, and each Worker waits on that same object, so
 * the single notify per added task wakes one waiting worker.
 */
package com.pritalia.j2db.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed number of daemon threads running the tasks added to the pool in their order; the pool's handler hands the
 * tasks to the threads and counts the active ones.
 */
public class TaskThreadPool
{
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	private int activeCount;

	private final PoolHandler handler = new PoolHandler(this);

	public TaskThreadPool(int threadCount)
	{
		for (int i = 0; i < threadCount; i++)
		{
			Thread thread = new Thread(new Worker(handler), "TaskThreadPool-" + i);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void addTask(Runnable task)
	{
		synchronized (handler)
		{
			tasks.add(task);
			handler.notify();
		}
	}

	public int getActiveCount()
	{
		synchronized (handler)
		{
			return activeCount;
		}
	}

	public int getPendingCount()
	{
		synchronized (handler)
		{
			return tasks.size();
		}
	}

	/**
	 * Increments activeCount and returns the new value; no lock is taken here.
	 */
	static int _access$104(TaskThreadPool pool)
	{
		return ++pool.activeCount;
	}

	static int _access$106(TaskThreadPool pool)
	{
		return --pool.activeCount;
	}

	static List<Runnable> _access$200(TaskThreadPool pool)
	{
		return pool.tasks;
	}

	private static class Worker implements Runnable
	{
		private final TaskCallback callback;

		Worker(TaskCallback callback)
		{
			this.callback = callback;
		}

		public void run()
		{
			while (true)
			{
				Runnable task;
				synchronized (callback)
				{
					// Rechecks after each wake, because another worker may have taken the task; an
					// interrupt while waiting ends this worker thread.
					while ((task = callback.getRunnable()) == null)
					{
						try
						{
							callback.wait();
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
					callback.onStart();
				}
				// The task runs outside the lock so other workers can take tasks meanwhile; onEnd
				// runs even when the task throws.
				try
				{
					task.run();
				}
				catch (Throwable t)
				{
					callback.onError(t);
				}
				finally
				{
					callback.onEnd();
				}
			}
		}
	}
}
