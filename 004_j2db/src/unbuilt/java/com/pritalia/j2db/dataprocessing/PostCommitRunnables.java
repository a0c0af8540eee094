/*
 * Collects runnables to start after a transaction ends, on the coordinator's thread pool rather
 * than on the caller's thread. Commit runs the commit list and rollback runs the rollback list.
 * Either outcome discards both lists first, so each added task is dispatched at most once. The
 * lists are created on the first add.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.ITransactable;

import java.util.ArrayList;
import java.util.List;

class PostCommitRunnables implements ITransactable
{
	private PostCommitRunnables(ClientDataCoordinator clientDataCoordinator)
	{
		postCommitTasks = null;
		postRollBackTasks = null;
		this.transaction = clientDataCoordinator;
	}

	private List<Runnable> postCommitTasks;
	private List<Runnable> postRollBackTasks;
	final ClientDataCoordinator transaction;

	public void runTasks(List<Runnable> list)
	{
		// A null list means no task of that kind was added since the last commit or rollback.
		if (list != null)
		{
			for (Runnable r : list)
				transaction.threadPool.execute(r);
		}
	}

	public void processPostCommit()
	{
		List<Runnable> tmpTasks = postCommitTasks;
		postCommitTasks = postRollBackTasks = null;
		runTasks(tmpTasks);
	}

	public void processPostRollBack()
	{
		List<Runnable> tmpTasks = postRollBackTasks;
		postCommitTasks = postRollBackTasks = null;
		runTasks(tmpTasks);
	}

	void addPostCommitTask(Runnable task)
	{
		if (postCommitTasks == null) postCommitTasks = new ArrayList<Runnable>();
		postCommitTasks.add(task);
	}

	void addPostRollBackTask(Runnable task)
	{
		if (postRollBackTasks == null) postRollBackTasks = new ArrayList<Runnable>();
		postRollBackTasks.add(task);
	}
}
