/*
 * Wraps the server's shutDown as a Runnable so it can be handed to a thread or executor.
 */
package com.pritalia.j2db.server.main;

class ShutdownTask implements Runnable
{
	final ApplicationServer ApplicationServer;

	ShutdownTask(ApplicationServer ApplicationServer)
	{
		this.ApplicationServer = ApplicationServer;
	}

	@Override
	public void run()
	{
		ApplicationServer.shutDown();
	}
}
