package com.pritalia.j2db.server.dataprocessing;

import java.util.Iterator;

/**
 * Responsible for monitoring clients to expire, and the expiringClients list.
 */
class ClientExpiryWatcher implements Runnable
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
					key = 30;
					break;
				case 1 :
					key = 91;
					break;
				case 2 :
					key = 60;
					break;
				case 3 :
					key = 103;
					break;
				default :
					key = 27;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	ClientExpiryWatcher(ClientManager manager)
	{
		this.manager = manager;
		stopRequested = false;
	}

	@Override
	public void run()
	{
		ClientProxy expiringProxy = null;
		while (!stopRequested)
		{
			try
			{
				expiringProxy = null;
				// wait for the proxy at the head of the expiring set.
				synchronized (manager.pendingClients)
				{
					// use max long to mean unbound wait on the set to get more items
					long nextTime = manager.pendingClients.isEmpty() ? Long.MAX_VALUE
						: (manager.pendingClients.first().getFlushTimestamp() + manager.expiryDelay);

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
								Iterator it = manager.pendingClients.iterator();
								while (it.hasNext())
								{
									sb.append(" "); //$NON-NLS-1$
									ClientProxy proxy = (ClientProxy)it.next();
									sb.append(proxy.getClientInfo().getClientId());
									sb.append(""); //$NON-NLS-1$
									sb.append(proxy.getFlushTimestamp());
									sb.append(""); //$NON-NLS-1$
								}
								sb.append(STRINGS[3]);
								ClientManager.log.trace(STRINGS[0] + waitTime + STRINGS[4] + sb);
							}
							manager.pendingClients.wait(waitTime);
						}
						catch (InterruptedException e)
						{
						}
					}
					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer sb = new StringBuffer(""); //$NON-NLS-1$
						Iterator it = manager.pendingClients.iterator();
						while (it.hasNext())
						{
							sb.append(" "); //$NON-NLS-1$
							ClientProxy proxy = (ClientProxy)it.next();
							sb.append(proxy.getClientInfo().getClientId());
							sb.append(""); //$NON-NLS-1$
							sb.append(proxy.getFlushTimestamp());
							sb.append(""); //$NON-NLS-1$
						}
						sb.append(STRINGS[3]);
						ClientManager.log.trace(STRINGS[2] + sb.toString());
					}
					// check if it's really time to expire
					if (!manager.pendingClients.isEmpty())
					{
						nextTime = manager.pendingClients.first().getFlushTimestamp() + manager.expiryDelay;
						waitTime = nextTime - System.currentTimeMillis();
						if (waitTime < 1000 && !stopRequested)
						{
							// yup it's time to expire
							Iterator it = manager.pendingClients.iterator();
							expiringProxy = (ClientProxy)it.next();
							it.remove(); // remove the client, it gets an alive check below.
						}
					}
				}
				if (expiringProxy != null && expiringProxy.hasClient())
				{
					expiringProxy.sendAliveCheck();
					if (ClientManager.log.isTraceEnabled())
					{
						ClientManager.log.trace(STRINGS[5] + expiringProxy.getClientInfo().getClientId());
					}
				}
			}
			catch (Throwable e)
			{
				ClientManager.log.error(STRINGS[1], e);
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
		synchronized (manager.pendingClients)
		{
			manager.pendingClients.notifyAll();
		}
	}
}
