package com.pritalia.j2db.util;

/**
 * Callback definition for task handlers.
 */
interface TaskCallback
{

	/**
	 * Called when task handling has started.
	 */
	void onStart();

	/**
	 * Called when task handling has completed.
	 */
	void onEnd();

	/**
	 * An instance of {@link Runnable} wrapping the task.
	 * @return the runnable
	 */
	Runnable getRunnable();

	/**
	 * Called with errors of the task execution.
	 * @param t the throwable
	 */
	void onError(Throwable t);
}
