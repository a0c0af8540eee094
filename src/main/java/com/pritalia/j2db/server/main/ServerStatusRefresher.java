package com.pritalia.j2db.server.main;

import java.util.concurrent.TimeUnit;

/**
 * Hourly server job, run once at startup: checks the number of connected clients against the licence and schedules itself again.
 */
class ServerStatusRefresher implements Runnable
{
	private static final int HOUR = 3600;

	final ApplicationServer server;

	ServerStatusRefresher(ApplicationServer server)
	{
		this.server = server;
	}

	public void run()
	{
		ApplicationServer.checkUserLimit(server);
		server.getExecutor().schedule(this, HOUR, TimeUnit.SECONDS);
	}
}
