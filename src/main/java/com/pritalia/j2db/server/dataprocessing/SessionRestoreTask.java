package com.pritalia.j2db.server.dataprocessing;

/**
 * Puts the clients that are already registered for this server (kept in the shared client map) back under the flush tracking of the manager.
 */
class SessionRestoreTask implements Runnable
{
	private final ClientManager manager;

	SessionRestoreTask(ClientManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		String serverId = manager.getServerManager().getServerId();
		for (ClientProxy client : manager.getClientsCopy().values())
		{
			if (serverId.equals(client.getServerInfo().getServerId()))
			{
				manager.trackClient(client);
			}
		}
	}
}
