/*
 * Buffers messages bound for client proxies in per-server lists, keyed by server id, and delivers
 * this server's own list on a background daemon thread. The constructor registers the server's own
 * list and starts the worker. enqueue appends to the list for a given server id, run drains the
 * own list in batches and hands each message to its ClientProxy, and the two remove methods drop
 * one proxy's pending entries or a whole server's list. The map is guarded by its own monitor and
 * each list by the list's monitor.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
import com.pritalia.j2db.server.annotations.TerracottaTransient;
import com.pritalia.j2db.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@TerracottaInstrumentedClass
public class ClientMessagePreQueueHandler implements Runnable
{
	
	@TerracottaRoot
	private final HashMap<String, List<PendingMessage>> serverQueues = new HashMap<String, List<PendingMessage>>();

	@TerracottaTransient
	private final String serverId;

	@TerracottaTransient
	private final List<PendingMessage> thisServersPrequeue;

	
    @TerracottaAutolockWrite
    public ClientMessagePreQueueHandler(String serverId, ClientManager clientManager)
	{
		this.serverId = serverId;
		
		thisServersPrequeue = new ArrayList<PendingMessage>();
		synchronized (serverQueues)
		{
			// Registering under the own id lets enqueue and removeProxyMessages calls naming this
			// server find the list that run drains.
			serverQueues.put(serverId, thisServersPrequeue);
		}
		try
		{
			Thread t = new Thread(this, decodedStrings[1]);
			// Daemon, so the endless delivery loop does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

    @TerracottaAutolockWrite
	public void enqueue(String serverId, ClientProxy clientProxy, Object[] msg)
	{
		PendingMessage pendingMsg = new PendingMessage(clientProxy, msg);
		List<PendingMessage> queue = getQueue(serverId);
		if (queue != null)
		{
			synchronized (queue)
			{
				// The worker waits only while the list is empty, so waking it is needed only on
				// the empty-to-nonempty step; the notify takes effect once this lock is released,
				// after the add.
				if (queue.size() == 0)
				{
					queue.notify();
				}
				queue.add(pendingMsg);
			}
		}
		else
		{
			// No list is registered for that id, so the message is dropped after logging.
			Debug.log(decodedStrings[0], null);
		}
	}

    @TerracottaAutolockWrite
	public void run()
	{
		List<PendingMessage> tmp = new ArrayList<PendingMessage>();
		while (true)
		{
			try
			{
				synchronized (thisServersPrequeue)
				{
					while (true)
					{
						if (thisServersPrequeue.size() != 0)
						{
							// Copying and clearing under the lock lets delivery run unlocked, so
							// enqueue callers are not blocked by slow proxies.
							tmp.addAll(thisServersPrequeue);
							thisServersPrequeue.clear();
							break;
						}

						thisServersPrequeue.wait();
					}
				}

				Iterator<PendingMessage> e = tmp.iterator();
				while (e.hasNext())
				{
					PendingMessage qe = e.next();
					qe.getClientProxy().enqueue(qe.getMessage());
				}
				tmp.clear();
			}
			catch (Exception e)
			{
				Debug.log(e);
				try
				{
					// The one-second pause keeps a repeatedly failing delivery from spinning the
					// loop.
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
	}

    @TerracottaAutolockRead
	private List<PendingMessage> getQueue(String serverId)
	{
		List<PendingMessage> queue = null;
		// Only the same String instance as this server's id takes the held list directly without
		// locking the map.
		if (serverId == this.serverId)
		{
			queue = thisServersPrequeue;
		}
		else
		{
			synchronized (serverQueues)
			{
				queue = serverQueues.get(serverId);
			}
		}
		return queue;
	}

    @TerracottaAutolockWrite
	public void removeProxyMessages(ClientProxy clientProxy)
	{
		List<PendingMessage> queue = getQueue(clientProxy.getServerInfo().getServerId());
		if (queue != null)
		{
			synchronized (queue)
			{
				Iterator<PendingMessage> it = queue.iterator();
				while (it.hasNext())
				{
					PendingMessage qe = it.next();
					// Matches by reference, not equals.
					if (qe.getClientProxy() == clientProxy)
					{
						it.remove();
					}
				}
			}
		}
	}

    @TerracottaAutolockWrite
	public void removeQueue(String serverId)
	{
		synchronized (serverQueues)
		{
			serverQueues.remove(serverId);
		}
	}
	
	private static final String[] decodedStrings;

	static
	{
		String[] decodedStrings0 = new String[2];
		decodedStrings0[0] = decode("");
		decodedStrings0[1] = decode("");
		decodedStrings = decodedStrings0;
	}

	// the string constants are stored XOR-ed with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] r0 = encoded.toCharArray();
		for (int k = 0; k < r0.length; ++k)
		{
			int key;
			switch (k % 5)
			{
				case 0:
					key = 65;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 108;
					break;
			}
			// For example, index 6 uses 6 % 5 = 1, so key 78.
			r0[k] = (char) (r0[k] ^ key);
		}
		return new String(r0).intern();
	}

}
