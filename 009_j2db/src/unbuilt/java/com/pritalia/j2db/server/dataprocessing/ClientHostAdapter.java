/*
 * Exposes client and server administration operations by forwarding each call to the one
 * ClientManager given at construction, and keeps no state beyond that reference. Registration,
 * unregistration, info updates, broadcasts, lookups and counts all pass straight through, so their
 * behaviour and thread-safety come from the manager. The shutdown path is the only one with
 * ordering: it broadcasts first, then stops the manager.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.ClientInfo;
import com.pritalia.j2db.dataprocessing.IClientHost;
import com.pritalia.j2db.dataprocessing.IUserClient;
import com.pritalia.j2db.server.main.ServerIdentity;
import com.pritalia.j2db.server.util.ClientEventListener;
import com.pritalia.j2db.util.Debug;

import java.util.Date;
import java.util.Map;

public class ClientHostAdapter implements IClientHost, ClientEventListener
{
	private final ClientManager manager;

	/**
	 * Built once at class load through decode: index 0 prefixes the unregister trace, and index 1
	 * is passed as the second argument to removeClient.
	 */
	private static final String[] STRINGS = { decode(""), decode("") };

	public ClientHostAdapter(ClientManager cmgr)
	{
		manager = cmgr;
	}

	/**
	 * Decodes a string stored XOR-ed with a rotating five-character key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// The key repeats every five characters, so positions i and i+5 use the same value; since
		// XOR is its own inverse, applying the routine twice returns the input.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 67;
					break;
				case 1 :
					key = 15;
					break;
				case 2 :
					key = 30;
					break;
				case 3 :
					key = 27;
					break;
				default :
					key = 67;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// Interning returns the pooled canonical instance, so equal results share one object.
		return new String(chars).intern();
	}

	public Object[] register(IUserClient aclient, ClientInfo info)
	{
		return manager.registerClient(aclient, info);
	}

	public void unregister(String clientid)
	{
		// The trace text is concatenated only when tracing is on.
		if (Debug.tracing()) Debug.trace(STRINGS[0] + clientid);

		manager.removeClient(clientid, STRINGS[1], 0);
	}

	public void pushClientInfo(String uid, ClientInfo clientinfo)
	{
		manager.updateClientInfo(uid, clientinfo);
	}

	public void alertClient(String message)
	{
		// The payload is a two-element array: the alert type tag followed by the message text.
		manager.broadcastMessage(new Object[] { ClientProxy.MSG_ALERT, message });
	}

	public void shutDownServer()
	{
		// The shut-down notice is broadcast before manager.shutdown() runs, so clients on this
		// server are sent it while the manager is still running.
		manager.broadcastToSameServer(new Object[] { ClientProxy.MSG_SHUT_DOWN });
		manager.shutdown();
	}

	public void removeClient(String clientUID)
	{
		manager.shutdownServer(clientUID);
	}

	public Map<String, ClientProxy> getClients()
	{
		return manager.copyClients();
	}

	public ClientProxy getClientProxy(String clientUID)
	{
		return manager.getClientProxy(clientUID);
	}

	public int getClientCount()
	{
		return manager.getClientCount();
	}

	public int getSessionCount()
	{
		return manager.getClientCount();
	}

	public int getRunningCount()
	{
		return manager.countDesktopClients();
	}

	public ServerIdentity getServerInfo()
	{
		return manager.getServerManager();
	}

	public Date getServerTime(String clientUID)
	{
		return manager.getClientDate(clientUID);
	}

}
