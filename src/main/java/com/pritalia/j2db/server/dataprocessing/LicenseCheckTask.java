/*
 * Runs on the manager's executor and reschedules itself after every run, even one that failed.
 * Each run increments the manager's check count. It then compares the current client count with
 * the licensed maximum scaled by 1.1, 1.5 and 2.0, and increments each over-limit counter whose
 * threshold is exceeded.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.server.main.LicenseFacade;
import com.pritalia.j2db.util.Debug;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Counts, every check interval, how often the number of clients was above the licensed user count (by 10%, 50% and 100%); ClientManager.registerClient
 * refuses clients once these counts pass their limits.
 */
class LicenseCheckTask implements Runnable
{
	private final ClientManager manager;

	LicenseCheckTask(ClientManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		try
		{
			int max = LicenseFacade.getMaxUserCount();
			int count = manager.getClientCount();
			ClientManager.setLicenseCheckCount(manager, ClientManager.getLicenseCheckCount(manager) + 1);
			// With max 10 the thresholds are 20, 15 and 11: a count of 16 raises the 1.5 and 1.1
			// counters but not the 2.0 one. Math.abs makes a negative max act like its absolute
			// value.
			if (count > Math.ceil(Math.abs(max * 2.0))) ClientManager.setOverLimitCount2(manager, ClientManager.getOverLimitCount2(manager) + 1);
			if (count > Math.ceil(Math.abs(max * 1.5))) ClientManager.setOverLimitCount15(manager, ClientManager.getOverLimitCount15(manager) + 1);
			if (count > Math.ceil(Math.abs(max * 1.1))) ClientManager.setOverLimitCount11(manager, ClientManager.getOverLimitCount11(manager) + 1);
		}
		catch (Throwable e)
		{
			Debug.error(e);
		}
		finally
		{
			// Rescheduling sits in finally so an exception does not stop the checks; they end only
			// once the executor is shut down.
			ScheduledExecutorService executor = ClientManager.getExecutor(manager);
			if (!executor.isShutdown()) executor.schedule(this, ClientManager.getCheckInterval(manager), TimeUnit.MILLISECONDS);
		}
	}
}
