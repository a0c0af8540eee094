/*
 * Calls execute on the owner's current task when run, so a replaced task is picked up.
 */
package com.pritalia.j2db.dataprocessing;

class DeferredRefreshTask implements Runnable
{
	final RefreshOwner owner;

	DeferredRefreshTask(RefreshOwner owner)
	{
		this.owner = owner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		owner.task.execute();
	}
}
