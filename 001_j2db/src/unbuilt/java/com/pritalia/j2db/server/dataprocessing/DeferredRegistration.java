/*
 * Holds a proxy, client id and client host so ClientManager.completeRegistration can run later, on
 * whatever thread executes this Runnable, with exactly the values captured here.
 */
package com.pritalia.j2db.server.dataprocessing;

class DeferredRegistration implements Runnable
{
	final ClientManager manager;
	private final ClientProxy proxy;
	private final String clientId;
	private final String clientHost;

	DeferredRegistration(ClientManager manager, ClientProxy proxy, String clientId, String clientHost)
	{
		this.manager = manager;
		this.proxy = proxy;
		this.clientId = clientId;
		this.clientHost = clientHost;
	}

	public void run()
	{
		manager.completeRegistration(this.proxy, this.clientId, this.clientHost);
	}
}
