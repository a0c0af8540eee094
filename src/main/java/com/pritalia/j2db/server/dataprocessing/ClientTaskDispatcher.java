package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Responsible for monitoring clients to run, and the queue.
 */
class ClientTaskDispatcher implements Runnable
{
	private volatile boolean stopRequested;
	final ClientManager manager;

	// obfuscated texts, decoded when the class is loaded
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 50;
					break;
				case 1 :
					key = 37;
					break;
				case 2 :
					key = 5;
					break;
				case 3 :
					key = 111;
					break;
				default :
					key = 42;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	ClientTaskDispatcher(ClientManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		ClientProxy readyProxy = null;
		while (!stopRequested)
		{
			try
			{
				// wait for the proxy at the head of the queue set.
				readyProxy = null;
				synchronized (manager.expiringClients)
				{
					// use max long to mean unbound wait on the set to get more items
					long nextTime = manager.expiringClients.isEmpty() ? Long.MAX_VALUE : manager.expiringClients.first().getQueueTimestamp();

					// determine how much time to wait.
					long waitTime = nextTime - System.currentTimeMillis();

					// If there still is time, start sleeping.
					if (waitTime > 1000 && !stopRequested)
					{
						try
						{
							if (ClientManager.log.isTraceEnabled())
							{
								StringBuffer sb = new StringBuffer(""); //$NON-NLS-1$
								Iterator it = manager.expiringClients.iterator();
								while (it.hasNext())
								{
									sb.append(" "); //$NON-NLS-1$
									ClientProxy proxy = (ClientProxy)it.next();
									sb.append(proxy.getClientInfo().getClientId());
									sb.append(""); //$NON-NLS-1$
									sb.append(proxy.getQueueTimestamp());
									sb.append(""); //$NON-NLS-1$
								}
								sb.append(STRINGS[1]);
								ClientManager.log.trace(STRINGS[4] + waitTime + STRINGS[2] + sb);
							}
							manager.expiringClients.wait(waitTime);
						}
						catch (InterruptedException e)
						{
						}
					}
					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer sb = new StringBuffer(""); //$NON-NLS-1$
						Iterator it = manager.expiringClients.iterator();
						while (it.hasNext())
						{
							sb.append(" "); //$NON-NLS-1$
							ClientProxy proxy = (ClientProxy)it.next();
							sb.append(proxy.getClientInfo().getClientId());
							sb.append(""); //$NON-NLS-1$
							sb.append(proxy.getQueueTimestamp());
							sb.append(""); //$NON-NLS-1$
						}
						sb.append(STRINGS[1]);
						ClientManager.log.trace(STRINGS[3] + sb.toString());
					}
					// check if it's really time to execute
					if (!manager.expiringClients.isEmpty())
					{
						long nextimestamp = manager.expiringClients.first().getQueueTimestamp();
						nextTime = nextimestamp;
						waitTime = nextTime - System.currentTimeMillis();
						if (waitTime < 1000 && !stopRequested)
						{
							// yup it's time to execute
							Iterator it = manager.expiringClients.iterator();
							readyProxy = (ClientProxy)it.next();
							it.remove(); // remove the client before its timestamp is changed.
							if (readyProxy.hasClient())
							{
								// so that this loop gets another item in a while.
								readyProxy.setQueueTimestamp(Long.MAX_VALUE);
								manager.expiringClients.add(readyProxy);
							}
							else
							{
								readyProxy = null;
							}
						}
					}
				}
				if (readyProxy != null)
				{
					ExecutorService exec = manager.executor;
					if (exec.isShutdown())
					{
						Debug.trace(STRINGS[5]);
						continue;
					}
					exec.execute(new ClientProxyTask(manager, readyProxy));
				}
			}
			catch (Exception e)
			{
				if (e instanceof RejectedExecutionException && manager.executor.isShutdown())
				{
					ClientManager.log.debug(STRINGS[5], e);
					break;
				}
				ClientManager.log.error(STRINGS[0], e);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
				}
			}
		}
	}

	public void stop()
	{
		stopRequested = true;
		synchronized (manager.expiringClients)
		{
			manager.expiringClients.notifyAll();
		}
	}
}
