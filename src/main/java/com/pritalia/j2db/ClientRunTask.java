/*
 * Runnable that starts the stored J2DBClient by calling startClient when run.
 */
package com.pritalia.j2db;

class ClientRunTask implements Runnable
{
	final J2DBClient client;

	ClientRunTask(J2DBClient client)
	{
		this.client = client;
	}

	public void run()
	{
		client.startClient();
	}
}
