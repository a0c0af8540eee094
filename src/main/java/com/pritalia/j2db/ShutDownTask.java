/*
 * Runnable that calls shutDown(true) on the remote client's core when run.
 */
package com.pritalia.j2db;

class ShutDownTask implements Runnable
{
	final RemoteClient client;

	ShutDownTask(RemoteClient remoteClient)
	{
		client = remoteClient;
	}

	public void run()
	{
		RemoteClient.getCore(client).shutDown(true);
	}
}
