/*
 * Runs a list of Runnables in order on one thread. An exception from one task is logged and the
 * remaining tasks still run.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.List;

class TaskListRunner implements Runnable
{
	final PostTransactionTasks owner;
	/**
	 * @param runnables
	 */
	TaskListRunner(PostTransactionTasks owner, List runnables)
	{
		this.owner = owner;
		this.tasks = runnables;
	}

	private final List tasks;

	@Override
	public void run()
	{
		for (Object tmpRunnable : tasks)
		{
			Runnable r = (Runnable)tmpRunnable;
			try
			{
				r.run();
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}
	}
}
