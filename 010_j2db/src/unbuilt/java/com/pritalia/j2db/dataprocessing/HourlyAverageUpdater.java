package com.pritalia.j2db.dataprocessing;

import java.util.concurrent.TimeUnit;

class HourlyAverageUpdater implements Runnable
{
	final ClientManager manager;

	HourlyAverageUpdater(ClientManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		// folds the short-term average into the hourly average, once per hour
		manager.hourlyAverageQueueSize = (manager.hourlyAverageQueueSize + manager.averageQueueSize) / 2;
		// Reschedules itself hourly; e.g. hourly 8 and short-term 12 give 10.
		manager.scheduler.schedule(this, 3600, TimeUnit.SECONDS);
	}
}
