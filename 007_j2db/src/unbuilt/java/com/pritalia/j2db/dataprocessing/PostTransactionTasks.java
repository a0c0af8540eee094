/*
 * Holds tasks to hand to the coordinator's executor once a transaction commits or rolls back. The
 * lists are created on first use. Processing either outcome empties both lists, so each task is
 * handed over at most once and the other outcome's tasks are discarded.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITransactable;

import java.util.ArrayList;
import java.util.List;

class PostTransactionTasks implements ITransactable
{
	private List<Runnable> postCommitTasks;
	private List<Runnable> postRollbackTasks;
	final ClientDataCoordinator manager;

	private PostTransactionTasks(ClientDataCoordinator manager)
	{
		this.manager = manager;
		postCommitTasks = null;
		postRollbackTasks = null;
	}

	public void runTasks(List<Runnable> tasks)
	{
		if (tasks != null)
		{
			for (Runnable runnable : tasks)
			{
				// Tasks reach the executor in the order they were added.
				ClientDataCoordinator.getExecutor(manager).execute(runnable);
			}
		}
	}

	public void processPostCommit()
	{
		// Both lists are cleared before the tasks are handed over, so any task added from now on
		// starts a fresh list.
		List<Runnable> tasks = postCommitTasks;
		postRollbackTasks = null;
		postCommitTasks = null;
		runTasks(tasks);
	}

	public void processPostRollBack()
	{
		List<Runnable> tasks = postRollbackTasks;
		postRollbackTasks = null;
		postCommitTasks = null;
		runTasks(tasks);
	}

	void addPostCommitTask(Runnable runner)
	{
		if (postCommitTasks == null)
		{
			postCommitTasks = new ArrayList<Runnable>();
		}
		postCommitTasks.add(runner);
	}

	void addPostRollbackTask(Runnable runner)
	{
		if (postRollbackTasks == null)
		{
			postRollbackTasks = new ArrayList<Runnable>();
		}
		postRollbackTasks.add(runner);
	}

	// package access to the private constructor
	PostTransactionTasks(ClientDataCoordinator manager, PostTransactionTasks ignored)
	{
		this(manager);
	}
}
