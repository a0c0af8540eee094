/*
 * Buffers calls bound for client proxies in per-server lists and delivers them on a background
 * thread. The constructor registers this server's list in the shared map under its id, then starts
 * a daemon thread that runs run(). enqueue finds a list by server id, appends a ClientProxyCall,
 * and wakes the waiting thread when the list was empty. run drains the list into a local copy
 * under the list's lock, then passes each call's arguments to its proxy. removeProxy, removeServer
 * and shutdown drop pending calls or lists, and each access to a list or to the map synchronizes
 * on that object.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.annotations.TerracottaTransient;
import com.pritalia.j2db.server.dataprocessing.ClientManager;
import com.pritalia.j2db.server.dataprocessing.ClientProxy;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@TerracottaInstrumentedClass
public class ClientMessagePreQueueHandler implements Runnable
{
	/**
	 * Maps each server id to that server's pending calls, guarded by synchronizing on the map
	 * itself.
	 */
	@TerracottaRoot
	private final HashMap<String, List<ClientProxyCall>> queuesByServer = new HashMap<String, List<ClientProxyCall>>();

	@TerracottaTransient
	private final String serverId;
	@TerracottaTransient
	private final List<ClientProxyCall> thisServersPrequeue;
	private static final String[] lookupStrings;
	static
	{
		String[] strs = new String[2];
		char[] tmp = "".toCharArray();
		strs[1] = decodeString(tmp);
		tmp = "".toCharArray();
		strs[0] = decodeString(tmp);

		lookupStrings = strs;
	}

	@TerracottaAutolockWrite
	public ClientMessagePreQueueHandler(String serverId, ClientManager clientManager)
	{
		this.serverId = serverId;
		// The same list object goes into the map below, so a lookup by id and this field reach one
		// list.
		this.thisServersPrequeue = new ArrayList<ClientProxyCall>();
		synchronized (queuesByServer)
		{
			queuesByServer.put(this.serverId, thisServersPrequeue);
		}
		// The thread starts only after both fields and the map entry are in place, so run() never
		// sees them unset.
		Thread t = new Thread(this, lookupStrings[1]);
		t.setDaemon(true);
		t.start();

	}

	@TerracottaAutolockWrite
	public void enqueue(String serverId, ClientProxy clientToNotify, Object[] args)
	{
		ClientProxyCall clientProxyCall = new ClientProxyCall(clientToNotify, args);
		List<ClientProxyCall> queue = getQueue(serverId);
		if (queue != null)
		{
			synchronized (queue)
			{
				// Notifying before the add is fine because the lock is held until the add
				// completes. The woken thread cannot recheck the size before then.
				if (queue.size() == 0)
				{
					queue.notify();
				}
				queue.add(clientProxyCall);
			}
		}
		else
		{
			// A call for an id with no registered list is logged and dropped.
			Debug.log(lookupStrings[0], null);
		}
	}

	@TerracottaAutolockWrite
	public void run()
	{
		boolean flagSet = ClientManager.controlFlag != 0;
		List<ClientProxyCall> callsFromThisServerCopy = new ArrayList<ClientProxyCall>();
		while (true)
		{
			try
			{
				// Copying and clearing under the lock keeps it short, and queueMessage below runs
				// without holding it, so enqueue is not blocked by slow clients.
				synchronized (thisServersPrequeue)
				{
					// with the flag set, wait once before looking at the queue
					boolean waitFirst = flagSet;
					while (waitFirst || thisServersPrequeue.size() == 0)
					{
						thisServersPrequeue.wait();
						waitFirst = false;
					}
					callsFromThisServerCopy.addAll(thisServersPrequeue);
					thisServersPrequeue.clear();
				}
				boolean skipCheck = flagSet;
				for (Iterator<ClientProxyCall> i = callsFromThisServerCopy.iterator(); skipCheck || i.hasNext(); skipCheck = false)
				{
					ClientProxyCall call = i.next();
					ClientProxy client = call.getProxy();
					client.queueMessage(call.getArgs());
				}
				// The copy is reused each pass, so clearing it keeps delivered calls from being
				// sent again.
				callsFromThisServerCopy.clear();

			}
			catch (Exception e)
			{
				// On this path the copy is not cleared, so its calls are processed again on the
				// next pass, after a one-second pause.
				Debug.log(e);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
	}

	@TerracottaAutolockRead
	private List<ClientProxyCall> getQueue(String serverId)
	{
		List<ClientProxyCall> queue;
		if (serverId == this.serverId)
		{
			queue = thisServersPrequeue;
			if (ClientManager.controlFlag == 0)
			{
				return queue;
			}
		}
		// Other ids, and this id when ClientManager.controlFlag is nonzero, are resolved through
		// the shared map; this returns null if nothing is registered.
		synchronized (queuesByServer)
		{
			queue = queuesByServer.get(serverId);
		}
		return queue;
	}

	@TerracottaAutolockWrite
	public void removeProxy(ClientProxy clientProxy)
	{
		boolean skipCheck = ClientManager.controlFlag != 0;
		List<ClientProxyCall> queue = getQueue(clientProxy.getServerInfo().getServerId());
		if (queue != null)
		{
			synchronized (queue)
			{
				for (Iterator<ClientProxyCall> iterator = queue.iterator(); skipCheck || iterator.hasNext(); skipCheck = false)
				{
					ClientProxyCall call = iterator.next();
					// Compares by identity and removes every pending call for that proxy.
					if (call.getProxy() == clientProxy)
					{
						iterator.remove();
					}
				}
			}
		}
	}

	@TerracottaAutolockWrite
	public void removeServer(String serverId)
	{
		synchronized (queuesByServer)
		{
			// Only the map entry goes, and a list already returned by getQueue stays usable by
			// whoever holds it.
			queuesByServer.remove(serverId);
		}
	}

	/**
	 * Stop queueing for this server: its queue is removed and the calls still in it are dropped.
	 */
	public void shutdown()
	{
		removeServer(serverId);
		synchronized (thisServersPrequeue)
		{
			thisServersPrequeue.clear();
		}
	}

	/**
	 * XORs each char in place with a key picked by its index modulo 5, then returns the interned
	 * string.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			switch (i % 5)
			{
				case 0 :
					chars[i] ^= 45;
					break;
				case 1 :
					chars[i] ^= 24;
					break;
				case 2 :
					chars[i] ^= 84;
					break;
				case 3 :
					chars[i] ^= 24;
					break;
				default :
					chars[i] ^= 90;
					break;
			}
		}
		return new String(chars).intern();
	}

}
