/*
 * Runnable that, when run, passes the owner and daemon of a ScheduledInvokeTask to
 * ButtonPanel.applyDeferredState.
 */
package com.pritalia.j2db.dataui;

class DeferredStateRunnable implements Runnable
{
	final ScheduledInvokeTask source;

	DeferredStateRunnable(ScheduledInvokeTask button)
	{
		source = button;
	}

	public void run()
	{
		ButtonPanel.applyDeferredState(source.owner, source.daemon);
	}
}
