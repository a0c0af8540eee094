/*
 * Holds a manager, client proxy, reason and user and, when an executor runs it, passes them to
 * ClientManager.disconnectClient; it makes no checks of its own.
 */
package com.pritalia.j2db.server.dataprocessing;

/**
 * Disconnects a client on the executor of the client manager.
 */
class ScheduledDisconnect implements Runnable
{
	private final ClientManager manager;
	private final ClientProxy client;
	private final String reason;
	private final String user;

	ScheduledDisconnect(ClientManager manager, ClientProxy client, String reason, String user)
	{
		this.manager = manager;
		this.client = client;
		this.reason = reason;
		this.user = user;
	}

	public void run()
	{
		manager.disconnectClient(client, reason, user);
	}
}
