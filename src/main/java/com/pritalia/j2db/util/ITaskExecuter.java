package com.pritalia.j2db.util;

/**
 * Runs tasks on a thread pool.
 */
public interface ITaskExecuter
{
	void addTask(Runnable task);

	void execute(Runnable task);
}
