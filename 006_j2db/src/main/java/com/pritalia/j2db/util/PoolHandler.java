package com.pritalia.j2db.util;

final class PoolHandler implements TaskCallback
{
	final TaskThreadPool pool;

	/**
	 * Create a new handler for the given pool.
	 * @param taskThreadPool the pool whose tasks are handled
	 */
	private PoolHandler(TaskThreadPool taskThreadPool)
	{
		pool = taskThreadPool;
	}

	/**
	 * @see TaskCallback#incrementActive()
	 */
	public synchronized void incrementActive()
	{
		TaskThreadPool._access$104(pool);
	}

	/**
	 * @see TaskCallback#decrementActive()
	 */
	public synchronized void decrementActive()
	{
		TaskThreadPool._access$106(pool);
	}

	/**
	 * @see TaskCallback#takeTask()
	 */
	public synchronized Runnable takeTask()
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
