/*
 * Runs the owner's task each time it is run, reading the task field only then.
 */
package com.pritalia.j2db.dataprocessing;

class DeferredFlushTask implements Runnable
{
	final FlushOwner owner;

	DeferredFlushTask(FlushOwner owner)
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
