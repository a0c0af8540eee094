/*
 * Every three hours, averages the stored figure with the five-minute average, e.g. 6 and 10 give
 * 8, then reschedules itself.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("nls")
class ThreeHourSampler implements Runnable
{
	final ClientManager manager;

	ThreeHourSampler(ClientManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		manager.threeHourAverage = (manager.threeHourAverage + manager.fiveMinuteAverage) / 2;
		manager.scheduler.schedule(this, 3 * 60 * 60, TimeUnit.SECONDS);
	}
}
