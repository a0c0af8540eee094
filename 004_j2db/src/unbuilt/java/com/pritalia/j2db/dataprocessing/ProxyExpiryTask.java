/*
 * Endless background loop over the client manager's proxy queue, which uses the first element's
 * timestamp as the next deadline. A proxy that is due and still has a client is handed to the
 * manager's task queue as a ClientProxyTask. Every look at the queue happens while synchronized on
 * it, and the wait there releases that lock.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.Iterator;

class ProxyExpiryTask implements Runnable
{
	private ProxyExpiryTask(ClientManager clientManager)
	{
		this.manager = clientManager;
	}

	final ClientManager manager;

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				ClientProxy expired = null;
				synchronized (manager.queue)
				{
					// empty, we sleep forever
					long sleep = manager.queue.isEmpty() ? Long.MAX_VALUE : manager.queue.first().getQueueTimestamp() - System.currentTimeMillis();

					// Waits only when the deadline is more than a second away. A deadline within
					// 1000 ms, or already past so the value is negative, falls straight through to
					// the expiry check.
					if (sleep > 1000)
					{
						try
						{
							if (ClientManager.log.isTraceEnabled())
							{
								StringBuffer sb = new StringBuffer("");
								Iterator<ClientProxy> it = manager.queue.iterator();
								while (it.hasNext())
								{
									sb.append(" ");
									ClientProxy p = it.next();
									sb.append(p.getClientInfo().getClientId());
									sb.append("");
									sb.append(p.getQueueTimestamp());
									sb.append("");
								}
								sb.append(strings[4]);
								ClientManager.log.trace(strings[1] + sleep + strings[2] + sb);
							}
							manager.queue.wait(sleep);
						}
						catch (InterruptedException e)
						{
							// continue running, the sleep value is evaluated again
						}
					}
					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer sb = new StringBuffer("");
						Iterator<ClientProxy> it = manager.queue.iterator();
						while (it.hasNext())
						{
							sb.append(" ");
							ClientProxy p = it.next();
							sb.append(p.getClientInfo().getClientId());
							sb.append("");
							sb.append(p.getQueueTimestamp());
							sb.append("");
						}
						sb.append(strings[4]);
						ClientManager.log.trace(strings[3] + sb.toString());
					}
					// Uses the same one-second margin, so a proxy due within 1000 ms is handled
					// now rather than after one more short wait.
					if (!manager.queue.isEmpty() && manager.queue.first().getQueueTimestamp() - System.currentTimeMillis() < 1000)
					{
						Iterator<ClientProxy> it = manager.queue.iterator();
						expired = it.next();
						it.remove();
						// check if proxy has client
						if (expired.hasClient())
						{
							// set the timestamp to Long.MAX_VALUE to prevent multiple triggers
							expired.setQueueTimestamp(Long.MAX_VALUE);
							// The proxy is put back with a Long.MAX_VALUE timestamp, so it stays
							// queued but cannot come due again until that value changes. A proxy
							// without a client is simply dropped from the queue.
							manager.queue.add(expired);
						}
						else
							expired = null;
					}
				}
				if (expired != null)
				{
					// Added after the synchronized block ends, so the queue lock is not held
					// during the hand-off.
					manager.taskQueue.addTask(new ClientProxyTask(manager, expired));
				}
			}
			catch (Exception e)
			{
				// Logs the exception and pauses one second before the loop retries.
				ClientManager.log.error(strings[0], e);
				// prevent a full cpu load on repeated errors
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					// ignore
				}
			}
		}
	}

	private static final String[] strings;
	static
	{
		String[] s = new String[5];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		s[4] = decode("");
		strings = s;
	}

	/**
	 * XORs each character with a repeating five-value key.
	 */
	private static String decode(String encoded)
	{
		char[] c = encoded.toCharArray();
		for (int k = 0; k < c.length; k++)
		{
			switch (k % 5)
			{
				case 0:
					c[k] ^= 24;
					break;
				case 1:
					c[k] ^= 106;
					break;
				case 2:
					c[k] ^= 110;
					break;
				case 3:
					c[k] ^= 43;
					break;
				default:
					c[k] ^= 10;
					break;
			}
		}
		// Interning lets equal results share one instance.
		return new String(c).intern();
	}
}
