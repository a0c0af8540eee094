/*
 * Runnable that, when run, initialises the license facade in server mode from the application
 * server's settings, read as properties.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.util.Settings;

class ServerInitRunnable implements Runnable
{
	final ApplicationServer server;

	ServerInitRunnable(ApplicationServer server)
	{
		this.server = server;
	}

	@Override
	public void run()
	{
		LicenseFacade.initAsServer(server.getService(Settings.class).getAsProperties());
	}

}
