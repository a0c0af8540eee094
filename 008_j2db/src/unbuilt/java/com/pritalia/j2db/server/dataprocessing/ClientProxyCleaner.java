/*
 * Runs on its own thread. It takes the proxy at the head of the manager's expiry queue once that
 * proxy's last access time plus the manager's expiry offset has passed, then cleans it up if it is
 * still active. Queue reads and removals happen under the queue's monitor, and the loop waits on
 * that same monitor between checks. The loop ends only after stop() sets the flag and notifies
 * that monitor.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.Iterator;

/**
 * Runnable that waits for client proxies in the expiry queue to expire and cleans them up.
 */
class ClientProxyCleaner implements Runnable
{
	/**
	 * Message texts for the trace and error logs, built by decode once when the class loads.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final ClientManager manager;
	/**
	 * Volatile so that a stop() call from another thread is seen by the running loop.
	 */
	private volatile boolean stopRequested;

	private ClientProxyCleaner(ClientManager manager)
	{
		this.manager = manager;
		stopRequested = false;
	}

	ClientProxyCleaner(ClientManager manager, ClientProxyCleaner unused)
	{
		this(manager);
	}

	/**
	 * XORs each character with one of five fixed keys, picked by its position modulo 5, and
	 * interns the result; applying it twice gives back the input.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 82;
					break;
				case 1 :
					key = 90;
					break;
				case 2 :
					key = 33;
					break;
				case 3 :
					key = 48;
					break;
				default :
					key = 80;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void run()
	{
		while (true)
		{
			if (stopRequested)
			{
				return;
			}
			try
			{
				ClientProxy proxy = null;
				synchronized (manager.getExpiryQueue())
				{
					// Milliseconds until the head proxy expires: last access 10000, offset 5000
					// and now 12000 give 3000. An empty queue gives Long.MAX_VALUE, so the loop
					// waits until notified.
					long wait = manager.getExpiryQueue().isEmpty() ? Long.MAX_VALUE : manager.getExpiryQueue().first().getLastAccessedTime() + manager.getExpiryOffset() -
						System.currentTimeMillis();
					// Gaps of one second or less are not waited for, which also keeps zero and
					// negative values away from Object.wait.
					if (wait > 1000 && !stopRequested)
					{
						try
						{
							if (ClientManager.log.isTraceEnabled())
							{
								StringBuffer trace = new StringBuffer(""); //$NON-NLS-1$
								for (ClientProxy p : manager.getExpiryQueue())
								{
									trace.append(" "); //$NON-NLS-1$
									trace.append(p.getClientInfo().getClientId());
									trace.append(""); //$NON-NLS-1$
									trace.append(p.getLastAccessedTime());
									trace.append(""); //$NON-NLS-1$
								}
								trace.append(STRINGS[0]);
								ClientManager.log.trace(new StringBuilder(STRINGS[1]).append(wait).append(STRINGS[3]).append(trace).toString());
							}
							// Releases the monitor while waiting, so other threads can change the
							// queue and notify it; the due check below then runs on the current
							// contents.
							manager.getExpiryQueue().wait(wait);
						}
						catch (InterruptedException e)
						{
							// ignore
						}
					}
					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer trace = new StringBuffer(""); //$NON-NLS-1$
						for (ClientProxy p : manager.getExpiryQueue())
						{
							trace.append(" "); //$NON-NLS-1$
							trace.append(p.getClientInfo().getClientId());
							trace.append(""); //$NON-NLS-1$
							trace.append(p.getLastAccessedTime());
							trace.append(""); //$NON-NLS-1$
						}
						trace.append(STRINGS[0]);
						ClientManager.log.trace(new StringBuilder(STRINGS[5]).append(trace.toString()).toString());
					}
					// A proxy counts as due up to one second early, so last access 10000 with
					// offset 5000 is taken once now passes 14000.
					if (!manager.getExpiryQueue().isEmpty() && (manager.getExpiryQueue().first().getLastAccessedTime() + manager.getExpiryOffset() < System.currentTimeMillis() + 1000) && !stopRequested)
					{
						Iterator<ClientProxy> it = manager.getExpiryQueue().iterator();
						proxy = it.next();
						it.remove();
					}
				}
				// Cleanup runs after the monitor is released, and an inactive proxy is simply
				// dropped.
				if (proxy != null)
				{
					if (proxy.isActive())
					{
						proxy.cleanup();
						if (ClientManager.log.isTraceEnabled())
						{
							ClientManager.log.trace(new StringBuilder(STRINGS[2]).append(proxy.getClientInfo().getClientId()).toString());
						}
					}
				}
			}
			catch (Throwable t)
			{
				//never throw exceptions but report and retry
				ClientManager.log.error(STRINGS[4], t);
				// The one-second pause keeps a repeating failure from spinning the loop.
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					//ignore
				}
			}
		}
	}

	/**
	 * The loop wakes, takes no further proxy, and returns at its next check.
	 */
	public void stop()
	{
		stopRequested = true;
		synchronized (manager.getExpiryQueue())
		{
			manager.getExpiryQueue().notifyAll();
		}
	}
}
