package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.persistence.ITransactable;

import java.util.ArrayList;
import java.util.List;

class PostTransactionTasks implements ITransactable
{

	final DataServerImpl executor;
	private List<Runnable> preCommitTasks;
	private List<Runnable> postRollbackTasks;

	private PostTransactionTasks(DataServerImpl executor)
	{
		this.executor = executor;
		this.preCommitTasks = null;
		this.postRollbackTasks = null;
	}

	/**
	 * Runs the given tasks asynchronously on the executor of the owner.
	 */
	public void runTasks(List<Runnable> tasks)
	{
		if (tasks != null)
		{
			DataServerImpl.executorOf(executor).execute(new TaskListRunner(this, tasks));
		}
	}

	/**
	 * @see com.pritalia.j2db.persistence.ITransactable#processPostCommit()
	 */
	@Override
	public void processPostCommit()
	{
		// if a commit was done, the rollback part would not get executed
		List<Runnable> taskList = preCommitTasks;
		postRollbackTasks = null;
		preCommitTasks = null; // clear
		runTasks(taskList);
	}

	/**
	 * @see com.pritalia.j2db.persistence.ITransactable#processPostRollBack()
	 */
	@Override
	public void processPostRollBack()
	{
		List<Runnable> taskList = postRollbackTasks;
		postRollbackTasks = null;
		preCommitTasks = null; // clear
		runTasks(taskList);
	}

	void addPreCommitTask(Runnable r)
	{
		if (preCommitTasks == null) preCommitTasks = new ArrayList<>();
		preCommitTasks.add(r);
	}

	void addPostRollbackTask(Runnable r)
	{
		if (postRollbackTasks == null) postRollbackTasks = new ArrayList<>();
		postRollbackTasks.add(r);
	}

	// package access to the private constructor, the second argument is not used
	PostTransactionTasks(DataServerImpl executor, PostTransactionTasks unused)
	{
		this(executor);
	}
}
