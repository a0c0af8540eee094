/*
 * Each hour, averages the hourly figure with the five-minute average, e.g. 8 and 12 give 10, then
 * reschedules itself.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("nls")
class HourlySampler implements Runnable
{
	final ClientManager manager;

	HourlySampler(ClientManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		manager.hourAverage = (manager.hourAverage + manager.fiveMinuteAverage) / 2;
		manager.scheduler.schedule(this, 60 * 60, TimeUnit.SECONDS);
	}
}
