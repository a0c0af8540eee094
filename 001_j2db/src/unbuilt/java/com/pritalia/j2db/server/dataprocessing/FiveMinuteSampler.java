/*
 * Blends the current client count into a running average with equal weight, e.g. 10 and 20 give
 * 15, then reschedules itself every five minutes.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("nls")
class FiveMinuteSampler implements Runnable
{
	final ClientManager manager;

	FiveMinuteSampler(ClientManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		manager.fiveMinuteAverage = (manager.fiveMinuteAverage + manager.getClientCount()) / 2;
		manager.scheduler.schedule(this, 5 * 60, TimeUnit.SECONDS);
	}
}
