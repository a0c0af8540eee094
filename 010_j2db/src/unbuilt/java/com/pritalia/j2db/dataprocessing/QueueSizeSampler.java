package com.pritalia.j2db.dataprocessing;

import java.util.concurrent.TimeUnit;

class QueueSizeSampler implements Runnable
{
	final ClientManager manager;

	QueueSizeSampler(ClientManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		// running average of the queue size, resampled every five minutes
		manager.averageQueueSize = (manager.averageQueueSize + manager.queue.size()) / 2;
		// Reschedules itself, so one initial scheduling keeps it sampling every 300 seconds.
		manager.scheduler.schedule(this, 300, TimeUnit.SECONDS);
	}
}
