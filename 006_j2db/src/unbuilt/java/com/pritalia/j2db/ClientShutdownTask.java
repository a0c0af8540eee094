/*
 * Runnable that shuts down the stub's client, passing true to shutDown, when run.
 */
package com.pritalia.j2db;

class ClientShutdownTask implements Runnable
{
	final ClientStub clientStub;

	ClientShutdownTask(ClientStub retval)
	{
		this.clientStub = retval;
	}

	public void run()
	{
		clientStub.getClient().shutDown(true);
	}
}
