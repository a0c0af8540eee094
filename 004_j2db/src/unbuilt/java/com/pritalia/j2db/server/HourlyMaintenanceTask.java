/*
 * Runs hourly server maintenance, then reschedules itself on the maintenance service to run again
 * 3600 seconds later.
 */
package com.pritalia.j2db.server;

import java.util.concurrent.TimeUnit;

class HourlyMaintenanceTask implements Runnable
{
	public void run()
	{
		ApplicationServer.getInstance().hourlyServiceMaintenance();
		ApplicationServer.getInstance().getMaintenanceService().schedule(this, 3600, TimeUnit.SECONDS);
	}
}
