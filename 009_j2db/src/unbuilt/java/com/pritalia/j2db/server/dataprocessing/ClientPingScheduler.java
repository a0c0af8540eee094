/*
 * Drives the pinging of clients from the manager's pingQueue, which is both the collection and the
 * wait monitor shared with other threads. Each pass waits until the head's queue timestamp is
 * within a second. Under the lock it then removes the head and, if the proxy still has a client,
 * adds it back with timestamp Long.MAX_VALUE. Outside the lock it hands a ClientProxyTask for that
 * proxy to the manager's scheduler. stop() sets the volatile flag and wakes the waiter, and a
 * submission rejected after the scheduler has shut down also ends the loop.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

/**
 * Waits on the ping queue, which is ordered by the queue timestamp of the clients. A due client
 * that still has a client is put back in the queue and a ping task is executed for it.
 */
class ClientPingScheduler implements Runnable
{
	/**
	 * Volatile, and left at its default false by the constructor; run rechecks it under the lock
	 * before waiting and before taking a client.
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
								key = 99;
								break;
							case 1 :
								key = 47;
								break;
							case 2 :
								key = 82;
								break;
							case 3 :
								key = 15;
								break;
							default :
								key = 70;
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

	ClientPingScheduler(ClientManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			try
			{
				ClientProxy clientProxy = null;
				synchronized (manager.pingQueue)
				{
					// Time until the first client in the ping queue is due.
					long nextExec = manager.pingQueue.isEmpty() ? Long.MAX_VALUE :
								((ClientProxy) manager.pingQueue.first()).getQueueTimestamp() - System.currentTimeMillis();

					// Example: head timestamp 25000 and now 22000 give nextExec 3000, so the wait
					// lasts up to 3000 ms. A head at Long.MAX_VALUE gives a huge value, so the
					// thread in effect sleeps until notified.
					if (nextExec > 1000L && !stopped)
					{
						try
						{
							if (ClientManager.log.isTraceEnabled())
							{
								StringBuffer idleQueue = new StringBuffer("");
								for (Iterator iterator = manager.pingQueue.iterator(); iterator.hasNext();)
								{
									idleQueue.append(" ");
									ClientProxy cp = (ClientProxy) iterator.next();
									idleQueue.append(cp.getClientInfo().getClientId());
									idleQueue.append("");
									idleQueue.append(cp.getQueueTimestamp());
									idleQueue.append("");
								}
								idleQueue.append(strings[4]);
								ClientManager.log.trace(strings[3] + nextExec + strings[2] + idleQueue);
							}

							// Whether the wait ends by timeout, by notify or spuriously, the due
							// check below is worked out again from the current head.
							manager.pingQueue.wait(nextExec);
						}
						catch (InterruptedException e)
						{/* not important */
						}
					}

					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer idleQueue = new StringBuffer("");
						for (Iterator iterator = manager.pingQueue.iterator(); iterator.hasNext();)
						{
							idleQueue.append(" ");
							ClientProxy cp = (ClientProxy) iterator.next();
							idleQueue.append(cp.getClientInfo().getClientId());
							idleQueue.append("");
							idleQueue.append(cp.getQueueTimestamp());
							idleQueue.append("");
						}
						idleQueue.append(strings[4]);
						ClientManager.log.trace(strings[5] + idleQueue.toString());
					}

					// A client is due when its timestamp is less than a second away, the same
					// margin as the wait test: timestamp 25000 with now 24300 leaves 700, so the
					// head is taken.
					if (!manager.pingQueue.isEmpty() &&
						((ClientProxy)manager.pingQueue.first()).getQueueTimestamp()-
							System.currentTimeMillis() < 1000L
						&& !stopped) {
						// Remove the clientProxy from the ping queue.
						Iterator iterator = manager.pingQueue.iterator();
						clientProxy = (ClientProxy) iterator.next();
						iterator.remove();

						// Put the clientProxy back in the ping queue while it still has a client.
						if (clientProxy.hasClient())
						{
							// The timestamp is set before add because the queue's order follows
							// it. At Long.MAX_VALUE the proxy is never due by this check until its
							// timestamp is changed.
							clientProxy.setQueueTimestamp(Long.MAX_VALUE);
							manager.pingQueue.add(clientProxy);
						} else clientProxy = null;
					}
				} // end synchronized.

				if (clientProxy != null)
				{
					// The proxy stays in the queue even when no task is submitted, because it was
					// added back above.
					if (manager.getScheduler().isShutdown())
					{
						Debug.trace(strings[0]);
						/* TODO this is an issue, the last clients in the pingQueue won't be ever
						 * pinged
						 */ 
					}
					else
					{
						// The task is submitted after the lock is released, so it runs on the
						// scheduler's threads while the queue is not held.
						manager.getScheduler().execute(
								new ClientProxyTask(manager, clientProxy));
					}
				}
			}
			catch (Exception e)
			{
				// The scheduler can shut down between the isShutdown check and execute. That
				// rejection is logged at debug level, and the return ends this thread for good.
				if (e instanceof RejectedExecutionException && manager.getScheduler().isShutdown())
				{
					ClientManager.log.debug(strings[0], e);
					return;
				}
				else
				{
					// Any other exception is logged and followed by a one second pause before the
					// loop continues.
					ClientManager.log.error(strings[1], e);
				}

				try
				{
					Thread.sleep(1000L);
				}
				catch (InterruptedException e1)
				{/* not important */
				}
			}
		}
	}

	public void stop() {
		stopped = true;
		// notifyAll needs the monitor. Because stopped is set first, a waiting run wakes and
		// exits, and a run not yet waiting sees the flag under the lock.
		synchronized  (manager.pingQueue)
		{
			manager.pingQueue.notifyAll();
		}
	}
}
