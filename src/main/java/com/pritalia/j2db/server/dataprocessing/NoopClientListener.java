package com.pritalia.j2db.server.dataprocessing;

/**
 * Listener that passes null to ClientListenerBase and ignores client-id and client-connected
 * events with empty bodies.
 */
class NoopClientListener extends ClientListenerBase
{
	final ClientManager manager;

	NoopClientListener(ClientManager manager)
	{
		super(manager, null);
		this.manager = manager;
	}

	@Override
	public void onClientId(String dataSource)
	{
	}

	@Override
	public void onClientConnected(String serverURL, String clientHost)
	{
	}
}
