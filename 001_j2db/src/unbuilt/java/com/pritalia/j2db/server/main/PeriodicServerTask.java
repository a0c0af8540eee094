/*
 * Runs the server's periodic tasks and then reschedules itself on the server's scheduled executor,
 * one hour after each run finishes.
 */
package com.pritalia.j2db.server.main;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class PeriodicServerTask implements Runnable
{
	final ApplicationServer ApplicationServer;

	PeriodicServerTask(ApplicationServer ApplicationServer)
	{
		this.ApplicationServer = ApplicationServer;
	}

	@Override
	public void run()
	{
		// The work comes before the rescheduling, so runs never overlap and the hour is counted
		// from the end of each run.
		ApplicationServer.performPeriodicTasks();

		// schedule itself again after an hour
		ApplicationServer.getService(ScheduledExecutorService.class).schedule(this, 3600, TimeUnit.SECONDS);
	}
}
