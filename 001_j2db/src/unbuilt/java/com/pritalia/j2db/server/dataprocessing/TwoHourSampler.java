package com.pritalia.j2db.server.dataprocessing;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("nls")
class TwoHourSampler implements Runnable
{
	final ClientManager manager;

	TwoHourSampler(ClientManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		manager.twoHourAverage = (manager.twoHourAverage + manager.fiveMinuteAverage) / 2;
		manager.scheduler.schedule(this, 2 * 60 * 60, TimeUnit.SECONDS);
	}
}
