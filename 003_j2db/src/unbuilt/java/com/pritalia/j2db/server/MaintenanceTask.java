/*
 * Refreshes the log directory, then schedules itself again an hour later on the server's executor.
 */
package com.pritalia.j2db.server;

import java.util.concurrent.TimeUnit;

class MaintenanceTask implements Runnable
{
	private static final int HOUR = 3600;

	@Override
	public void run()
	{
		ApplicationServer.getInstance().updateLogDir();
		ApplicationServer.getInstance().scheduledService.schedule(this, HOUR, TimeUnit.SECONDS);
	}
}
