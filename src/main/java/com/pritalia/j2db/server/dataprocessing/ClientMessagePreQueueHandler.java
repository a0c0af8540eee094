package com.pritalia.j2db.server.dataprocessing;

/**
 * Hands the messages for a client to the message queue of its proxy. Without a cluster all clients live on this server, so a message is queued at once.
 */
class ClientMessagePreQueueHandler
{
	private final String serverId;
	private final ClientManager manager;
	private volatile boolean shutdown = false;

	ClientMessagePreQueueHandler(String serverId, ClientManager manager)
	{
		this.serverId = serverId;
		this.manager = manager;
	}

	void handleMessage(String targetServerId, ClientProxy client, Object[] args)
	{
		if (shutdown || !serverId.equals(targetServerId) || !manager.hasClient(client.getClientInfo().getClientId())) return;
		client.queueMessage(args);
	}

	void removeClient(ClientProxy client)
	{
		// messages are queued at once, nothing is held for the client
	}

	void removeServer(String id)
	{
		if (serverId.equals(id)) shutdown = true;
	}

	void shutdown()
	{
		shutdown = true;
	}
}
