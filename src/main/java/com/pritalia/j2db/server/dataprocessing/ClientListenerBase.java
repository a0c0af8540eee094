package com.pritalia.j2db.server.dataprocessing;

/**
 * A listener of the client manager's client events: a client id released (ClientIdListener, as the manager calls it) and a client
 * connected from a host; each event is handed on to the listener after this one, when there is one.
 */
public abstract class ClientListenerBase implements ClientIdListener
{
	protected final ClientManager clientManager;
	private final ClientListenerBase next;

	protected ClientListenerBase(ClientManager clientManager, ClientListenerBase next)
	{
		this.clientManager = clientManager;
		this.next = next;
	}

	public void onClientId(String clientId)
	{
		if (next != null) next.onClientId(clientId);
	}

	public void onClientConnected(String serverURL, String clientHost)
	{
		if (next != null) next.onClientConnected(serverURL, clientHost);
	}
}
