/*
 * Serves as the server-side client host by handing every call to one ClientManager given at
 * construction: registration, unregistration, client info pushes, event broadcasts, shutdown and
 * queries about clients, counts and server time. It keeps no client state of its own, so any
 * change in behaviour belongs in the manager. Shutdown sends a shutdown message to the clients
 * before the manager itself is stopped.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IClient;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.server.main.ApplicationServer;
import com.pritalia.j2db.server.util.ApplicationServerAccessProvider;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("nls")
public class ClientHostImpl implements IClientHost, ApplicationServerAccessProvider
{
	/**
	 * Interned strings built once at class load; index 1 starts the unregister trace message and
	 * index 0 is passed on to unregisterClient.
	 */
	private static final String[] STRINGS = decodeStrings("", 26, new int[] { 1, 91, 124, 48, 17, 40, 1 }, 74, 2);

	private final ClientManager manager;

	public ClientHostImpl(ClientManager clientManager)
	{
		this.manager = clientManager;
	}

	// the string table is stored as xor-encoded segments, each following segment prefixed by its length
	private static String[] decodeStrings(String data, int firstLength, int[] keys, int seed, int count)
	{
		// Each character is XORed with seed ^ keys[pos % 7], so the key repeats every seven
		// characters; the loop ends once start reaches the end of data, and count must cover every
		// segment or result overflows.
		String[] result = new String[count];
		int index = 0;
		int start = 0;
		int segmentLength = firstLength;
		while (true)
		{
			char[] chars = data.substring(start, start + segmentLength).toCharArray();
			int pos = 0;
			do
			{
				chars[pos] = (char)(chars[pos] ^ (seed ^ keys[pos % 7]));
				pos++;
			}
			while (pos < chars.length);
			result[index++] = new String(chars).intern();
			start += segmentLength;
			if (start >= data.length()) return result;
			segmentLength = data.charAt(start);
			start++;
		}
	}

	public Object[] register(IClient client, ClientInfo clientInfo)
	{
		return manager.registerClient(client, clientInfo);
	}

	public void unregister(String clientId)
	{
		// Tracing is checked first so the message is only concatenated when tracing is on.
		if (Debug.tracing()) Debug.trace(STRINGS[1] + clientId);
		manager.unregisterClient(clientId, STRINGS[0], 0);
	}

	public boolean isRegistered(String clientId) throws RemoteException
	{
		return manager.isRegistered(clientId);
	}

	public void pushClientInfo(String clientId, ClientInfo clientInfo)
	{
		manager.pushClientInfo(clientId, clientInfo);
	}

	public void sendEvent(String evt)
	{
		// The payload is a two-element array: the EVENT marker, then the event text.
		manager.broadcast(new Object[] { ClientProxy.EVENT, evt });
	}

	public void shutdown()
	{
		// The broadcast comes before manager.shutdown() so it is sent while the manager is still
		// running.
		manager.broadcastAll(new Object[] { ClientProxy.SHUTDOWN });
		manager.shutdown();
	}

	public void removeClient(String clientId)
	{
		manager.removeClient(clientId);
	}

	public Map<String, ClientProxy> getClients()
	{
		return manager.getClients();
	}

	public ClientProxy getClient(String client_id)
	{
		return manager.getClient(client_id);
	}

	public int getClientCount()
	{
		return manager.getClientCount();
	}

	public int getMaxClientCount()
	{
		return manager.getClientCount();
	}

	public int getPendingCount()
	{
		return manager.getPendingCount();
	}

	public ApplicationServer getServer()
	{
		return manager.getServer();
	}

	public Date getServerTime(String uuid)
	{
		return manager.getServerTime(uuid);
	}
}
