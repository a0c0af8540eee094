package com.pritalia.j2db.dataui;

import java.util.TimerTask;

// timer task that hands its work over to the application's invokeLater
class ScheduledInvokeTask extends TimerTask
{
	final ButtonPanel owner;
	final boolean daemon;

	ScheduledInvokeTask(ButtonPanel owner, boolean daemon)
	{
		this.owner = owner;
		this.daemon = daemon;
	}

	/*
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run()
	{
		owner.application.invokeLater(new DeferredStateRunnable(this));
	}
}
