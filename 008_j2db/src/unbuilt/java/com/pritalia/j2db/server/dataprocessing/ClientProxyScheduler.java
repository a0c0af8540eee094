/*
 * Runs on its own thread. It takes the proxy at the head of the manager's scheduled queue once its
 * scheduled time is due and hands a ClientProxyTask for it to the manager's executor. Queue access
 * happens under the queue's monitor, which the loop waits on between checks. stop() sets the flag
 * and notifies that monitor, and the loop also ends if the executor rejects a task after shutting
 * down.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runnable that takes due client proxies from the scheduled queue and runs a ClientProxyTask for each of them on the executor.
 */
class ClientProxyScheduler implements Runnable
{
	private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final ClientManager manager;
	/**
	 * Starts false by default, and is volatile so that stop() from another thread is seen by
	 * run().
	 */
	private volatile boolean stopRequested;

	private ClientProxyScheduler(ClientManager manager)
	{
		this.manager = manager;
	}

	ClientProxyScheduler(ClientManager manager, ClientProxyScheduler unused)
	{
		this(manager);
	}

	/**
	 * Uses the same position-keyed XOR as the cleaner, but with its own five keys, and interns the
	 * result.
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
					key = 91;
					break;
				case 1 :
					key = 43;
					break;
				case 2 :
					key = 117;
					break;
				case 3 :
					key = 115;
					break;
				default :
					key = 101;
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
				synchronized (manager.getScheduledQueue())
				{
					// Milliseconds until the head proxy is due: scheduled at 20000 with now at
					// 18500 gives 1500. An empty queue gives Long.MAX_VALUE, so the loop waits
					// until notified.
					long wait = manager.getScheduledQueue().isEmpty() ? Long.MAX_VALUE : manager.getScheduledQueue().first().getScheduledTime() - System.currentTimeMillis();
					// Gaps of one second or less are not waited for, which also keeps zero and
					// negative values away from Object.wait.
					if (wait > 1000 && !stopRequested)
					{
						try
						{
							if (ClientManager.log.isTraceEnabled())
							{
								StringBuffer trace = new StringBuffer(""); //$NON-NLS-1$
								for (ClientProxy p : manager.getScheduledQueue())
								{
									trace.append(" "); //$NON-NLS-1$
									trace.append(p.getClientInfo().getClientId());
									trace.append(""); //$NON-NLS-1$
									trace.append(p.getScheduledTime());
									trace.append(""); //$NON-NLS-1$
								}
								trace.append(STRINGS[2]);
								ClientManager.log.trace(new StringBuilder(STRINGS[0]).append(wait).append(STRINGS[5]).append(trace).toString());
							}
							// Releases the monitor while waiting, so producers can add proxies and
							// notify; the due check then runs again.
							manager.getScheduledQueue().wait(wait);
						}
						catch (InterruptedException e)
						{
							// ignore
						}
					}
					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer trace = new StringBuffer(""); //$NON-NLS-1$
						for (ClientProxy p : manager.getScheduledQueue())
						{
							trace.append(" "); //$NON-NLS-1$
							trace.append(p.getClientInfo().getClientId());
							trace.append(""); //$NON-NLS-1$
							trace.append(p.getScheduledTime());
							trace.append(""); //$NON-NLS-1$
						}
						trace.append(STRINGS[2]);
						ClientManager.log.trace(new StringBuilder(STRINGS[4]).append(trace.toString()).toString());
					}
					// A proxy is due up to one second early, so one scheduled at 20000 is taken
					// once now passes 19000.
					if (!manager.getScheduledQueue().isEmpty() && (manager.getScheduledQueue().first().getScheduledTime() < System.currentTimeMillis() + 1000) && !stopRequested)
					{
						Iterator<ClientProxy> it = manager.getScheduledQueue().iterator();
						proxy = it.next();
						it.remove();
						// An active proxy is removed before its time changes and added back
						// afterwards, so its place follows the new value; it stays queued but is
						// not taken again unless that time is lowered, while an inactive one
						// leaves the queue.
						if (proxy.isActive())
						{
							// schedule insignificantly far in a future
							proxy.setScheduledTime(Long.MAX_VALUE);
							manager.getScheduledQueue().add(proxy);
						}
						else
						{
							proxy = null;
						}

					}
				}
				if (proxy != null)
				{
					// With a shut-down executor no task is submitted, and the proxy stays queued
					// with its far-future time.
					if (manager.getExecutor().isShutdown())
					{
						Debug.trace(STRINGS[1]);
						continue;
					}
					// The executor runs the task, so this loop returns to the queue at once.
					manager.getExecutor().execute(new ClientProxyTask(manager, proxy));
				}
			}
			catch (Exception e)
			{
				// if task is rejected from executor(already shutdown - in that case exit)
				if (e instanceof RejectedExecutionException && manager.getExecutor().isShutdown())
				{
					ClientManager.log.debug(STRINGS[1], e);
					return;
				}
				ClientManager.log.error(STRINGS[3], e);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					//ignore
				}
			}
		}
	}

	public void stop()
	{
		stopRequested = true;
		synchronized (manager.getScheduledQueue())
		{
			manager.getScheduledQueue().notifyAll();
		}
	}
}
