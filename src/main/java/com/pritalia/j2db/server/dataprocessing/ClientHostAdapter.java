/*
 * Adapts a ClientManager to both the client-host interface and the host-listener interface by
 * forwarding every call to it, keeping no state other than that manager reference. The host side
 * handles registration, unregistration, client-info pushes and server-time queries, while the
 * listener side handles alerts, shutdown, client lookups and counts. Several methods are aliases:
 * alertClients goes through sendAlert, dispose through sendShutDown, getClientProxy through
 * getClient, and getClientTotal and getNonWebClientCount both return the non-solution count.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.pritalia.j2db.server.util.ClientHostListener;
import com.pritalia.j2db.util.Debug;

import java.util.Date;
import java.util.Map;

public class ClientHostAdapter implements IClientHost, ClientHostListener
{
	/**
	 * Built once at class load; index 1 prefixes the unregister trace and index 0 is passed to
	 * removeClient.
	 */
	private static final String[] strings = { decode(""), decode("") };

	// XOR-decodes an obfuscated message string
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles through five values by position, so index 7 uses key 22, and running
			// the method on its own output gives back the input.
			switch (i % 5)
			{
				case 0 :
					key = 33;
					break;
				case 1 :
					key = 9;
					break;
				case 2 :
					key = 22;
					break;
				case 3 :
					key = 79;
					break;
				default :
					key = 11;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interned, so equal results share one instance.
		return new String(chars).intern();
	}

	/**
	 * Set once in the constructor; every delegating call goes to it.
	 */
	private final ClientManager manager;

	public ClientHostAdapter(ClientManager clientManager)
	{
		this.manager = clientManager;
	}

	@Override
	public Object[] register(IUserClient client, ClientInfo ci)
	{
		return manager.registerClient(client, ci);
	}

	@Override
	public void unregister(String clientID)
	{
		// The guard avoids building the trace text when tracing is off.
		if (Debug.tracing()) Debug.trace(strings[1] + clientID);
		// Passes the fixed text and 0 along with the id.
		manager.removeClient(clientID, strings[0], 0);
	}

	@Override
	public boolean isRegistered(String clientID)
	{
		return manager.hasClient(clientID);
	}

	@Override
	public void pushClientInfo(String clientId, ClientInfo ci)
	{
		manager.updateClientInfo(clientId, ci);
	}

	public void sendAlert(String message)
	{
		manager.sendToAllClients(new Object[] { ClientProxy.alertMessageType, message });
	}

	public void sendShutDown()
	{
		// Clients are told to shut down before the manager itself is stopped.
		manager.sendToServerClients(new Object[] { ClientProxy.shutDownType });
		manager.shutdown();
	}

	public void removeClient(String clientID)
	{
		// Delegates to shutdownServer with the id, not to the manager's removeClient.
		manager.shutdownServer(clientID);
	}

	public Map<String, ClientProxy> getClients()
	{
		return manager.getClientsCopy();
	}

	public ClientProxy getClient(String clientID)
	{
		return manager.getClientProxy(clientID);
	}

	public int getClientCount()
	{
		return manager.getClientCount();
	}

	public int getActiveClientCount()
	{
		// Returns the same value as getClientCount.
		return manager.getClientCount();
	}

	public int getClientTotal()
	{
		// Returns the same value as getNonWebClientCount.
		return manager.getNonSolutionClientCount();
	}

	public ServerIdentity getServerInfo()
	{
		return manager.getServerManager();
	}

	/**
	 * Sends an alert message to all connected clients.
	 */
	public void alertClients(String message)
	{
		sendAlert(message);
	}

	/**
	 * Tells the clients of this server to shut down and stops the client manager.
	 */
	public void dispose()
	{
		sendShutDown();
	}

	public ClientProxy getClientProxy(String clientID)
	{
		return getClient(clientID);
	}

	/**
	 * @return the number of connected clients that are not web or headless clients
	 */
	public int getNonWebClientCount()
	{
		return manager.getNonSolutionClientCount();
	}

	@Override
	public Date getServerTime(String client_id)
	{
		return manager.getClientDate(client_id);
	}
}
