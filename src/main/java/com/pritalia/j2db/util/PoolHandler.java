package com.pritalia.j2db.util;

final class PoolHandler implements TaskCallback
{
	final TaskThreadPool pool;

	/**
	 * Create a new handler for the given pool.
	 * @param taskThreadPool the pool whose tasks are handled
	 */
	PoolHandler(TaskThreadPool taskThreadPool)
	{
		pool = taskThreadPool;
	}

	/**
	 * @see TaskCallback#incrementActive()
	 */
	public synchronized void onStart()
	{
		TaskThreadPool._access$104(pool);
	}

	/**
	 * @see TaskCallback#decrementActive()
	 */
	public synchronized void onEnd()
	{
		TaskThreadPool._access$106(pool);
	}

	/**
	 * @see TaskCallback#takeTask()
	 */
	public synchronized Runnable getRunnable()
	{
		if (TaskThreadPool._access$200(pool).size() > 0)
		{
			return (Runnable)TaskThreadPool._access$200(pool).remove(0);
		}
		return null;
	}

	/**
	 * @see TaskCallback#onError(Throwable)
	 */
	public void onError(Throwable t)
	{
		Debug.error(t);
	}
}
