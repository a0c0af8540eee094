/*
 * Runs a watcher loop over the manager's idleClients collection, which is both the queue and the
 * lock and wait monitor shared with other threads. Each pass works out how long until the head
 * client, from first(), reaches its flush timestamp plus the idle timeout. It waits on the monitor
 * when that is more than a second away, then takes at most one due client off the queue under the
 * lock. Outside the lock it asks that proxy to queue an alive check, and stop() ends the loop by
 * setting the volatile flag and waking the waiter.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.Iterator;

/**
 * Checks for idle clients. A client whose idle timeout has elapsed is taken from the idle queue
 * and an alive check is queued for it.
 */
class ClientIdleReaper implements Runnable
{
	/**
	 * Volatile so a stop() from another thread is seen by the loop; run also rechecks it under the
	 * lock before waiting and before taking a client.
	 */
	private volatile boolean stopped;
	final ClientManager manager;
	private static final String[] strings;

	// Decodes the string table.
	static
	{
		String[] decoded = new String[6];
		String[] target = decoded;
		int slot = 0;
		String encoded = "";
		int stage = -1;
		decode: while (true)
		{
			int currentStage = stage;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int end = length;
			char[] source = chars;
			int checkLength;
			if (length <= 1)
			{
				checkLength = 0;
			}
			else
			{
				checkLength = 1;
			}
			while (true)
			{
				if (checkLength == 0)
				{
					char[] work = source;
					int at = pos;
					while (true)
					{
						char c = work[at];
						int key;
						switch (pos % 5)
						{
							case 0 :
								key = 89;
								break;
							case 1 :
								key = 111;
								break;
							case 2 :
								key = 117;
								break;
							case 3 :
								key = 97;
								break;
							default :
								key = 96;
								break;
						}
						work[at] = (char)(c ^ key);
						pos++;
						if (end != 0)
						{
							break;
						}
						work = source;
						at = end;
					}
					checkLength = 1;
					continue;
				}
				if (end <= pos)
				{
					String value = new String(source).intern();
					// Each pass stores one value in the current slot and moves to the next; slots
					// fill from 0 to 5 in order, and only the stage 4 pass assigns the array to
					// strings.
					switch (currentStage)
					{
						case 0 :
							target[slot] = value;
							target = decoded;
							slot = 2;
							encoded = "";
							stage = 1;
							continue decode;
						case 1 :
							target[slot] = value;
							target = decoded;
							slot = 3;
							encoded = "";
							stage = 2;
							continue decode;
						case 2 :
							target[slot] = value;
							target = decoded;
							slot = 4;
							encoded = "";
							stage = 3;
							continue decode;
						case 3 :
							target[slot] = value;
							target = decoded;
							slot = 5;
							encoded = "";
							stage = 4;
							continue decode;
						case 4 :
							target[slot] = value;
							strings = decoded;
							break decode;
						default :
							target[slot] = value;
							target = decoded;
							slot = 1;
							encoded = "";
							stage = 0;
							continue decode;
					}
				}
				checkLength = 0;
			}
		}
	}

	ClientIdleReaper(ClientManager manager)
	{
		this.manager = manager;
		stopped = false;
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			try
			{
				ClientProxy clientProxy = null;
				synchronized (manager.idleClients)
				{

					// Time until the first client in the idle queue becomes idle.
					long nextIdle = manager.idleClients.isEmpty() ? Long.MAX_VALUE :
								((ClientProxy) manager.idleClients.first()).getFlushTimestamp()
										+ manager.getIdleTimeout() - System.currentTimeMillis();

					// Waits only when the head is more than a second from idle. Example: flush
					// timestamp 10000, idle timeout 5000 and now 12000 give nextIdle 3000, so the
					// wait lasts up to 3000 ms. An empty queue gives Long.MAX_VALUE, which waits
					// until notified, and since nextIdle must exceed 1000 here, wait never gets 0.
					if (nextIdle > 1000L && !stopped)
					{
						try
						{
							if (ClientManager.log.isTraceEnabled())
							{
								StringBuffer idleQueue = new StringBuffer("");
								for (Iterator iterator = manager.idleClients.iterator(); iterator.hasNext();)
								{
									idleQueue.append(" ");
									ClientProxy cp = (ClientProxy) iterator.next();
									idleQueue.append(cp.getClientInfo().getClientId());
									idleQueue.append("");
									idleQueue.append(cp.getFlushTimestamp());
									idleQueue.append("");
								}
								idleQueue.append(strings[2]);
								ClientManager.log.trace(strings[0] + nextIdle + strings[5] + idleQueue);
							}

							// wait releases the monitor so other threads can change the queue, and
							// it returns on timeout, on notify or spuriously, which is why the due
							// check below reads the head and the time again.
							manager.idleClients.wait(nextIdle);
						}
						catch (InterruptedException e)
						{/* not important */
						}
					}

					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer idleQueue = new StringBuffer("");
						for (Iterator iterator = manager.idleClients.iterator(); iterator.hasNext();)
						{
							idleQueue.append(" ");
							ClientProxy cp = (ClientProxy) iterator.next();
							idleQueue.append(cp.getClientInfo().getClientId());
							idleQueue.append("");
							idleQueue.append(cp.getFlushTimestamp());
							idleQueue.append("");
						}
						idleQueue.append(strings[2]);
						ClientManager.log.trace(strings[1] + idleQueue.toString());
					}
					// Uses the same one second margin as the wait test. With flush 10000, timeout
					// 5000 and now 14200 the result is 800, so the head is taken.
					if (!manager.idleClients.isEmpty() && ((ClientProxy) manager.idleClients.first()).getFlushTimestamp() + manager.getIdleTimeout() -
						System.currentTimeMillis() < 1000L &&
						!stopped)
					{
						// Remove the client from the idle queue before checking it.
						Iterator iterator = manager.idleClients.iterator();
						clientProxy = (ClientProxy) iterator.next();
						// Removing under the lock means only this thread gets the proxy; one
						// client is taken per pass, and the next pass takes any other due client
						// without waiting.
						iterator.remove();
					}
				} // end synchronized.

				// The alive check is queued after the lock is released, so the idle queue is not
				// held during it; a proxy with no client is simply dropped from the queue.
				if (clientProxy != null && clientProxy.hasClient())
				{
					clientProxy.queueIsAlive();
					if (ClientManager.log.isTraceEnabled())
					{
						ClientManager.log.trace(strings[3]
							+ clientProxy.getClientInfo().getClientId());
					}
				}
			}
			catch (Throwable t)
			{
				// Any failure is logged and followed by a one second pause so a repeating error
				// does not spin the loop, which then carries on.
				ClientManager.log.error(strings[4], t);

				try
				{
					Thread.sleep(1000L);
				}
				catch (InterruptedException e)
				{/* not important */
				}
			}
		}
	}

	public void stop() {
		stopped = true;
		// notifyAll needs the monitor. Because stopped is set first and run reads it under this
		// same lock before waiting, the loop either sees the flag or is already waiting and is
		// woken.
		synchronized (manager.idleClients)
		{
			manager.idleClients.notifyAll();
		}
	}
}
