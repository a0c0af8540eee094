/*
 * Runs as a background loop that marks clients timed out once their idle time reaches the
 * manager's timeout. The first element of the timeout queue is treated as the next one due, with
 * deadline lastAccessTime plus getTimeout(). Under the queue's monitor the loop waits until that
 * deadline is within one second or the queue is notified, then removes the head. After the lock is
 * released, a removed client that is still active gets markTimedOut(), and an inactive one is only
 * dropped. stop() sets the volatile flag and notifies the queue to end the loop.
 */
package com.pritalia.j2db.server.dataprocessing;

import java.util.Iterator;

class ClientExpiryWatcher implements Runnable
{
	private volatile boolean stopRequested;

	final ClientManager clientManager;

	private static final String[] STRINGS;

	static
	{
		// runtime XOR decoding of the class's string table
		String[] encoded = { "", "", "", "", "", "" };
		int[] key = { 15, 71, 64, 7, 26 };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] = (char)(chars[j] ^ key[j % 5]);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	private ClientExpiryWatcher(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		stopRequested = false;
	}

	ClientExpiryWatcher(ClientManager clientManager, ClientExpiryWatcher ignored)
	{
		this(clientManager);
	}

	@Override
	public void run()
	{
		while (!stopRequested)
		{
			try
			{
				ClientProxy timedOutClient = null;

				synchronized (ClientManager.getTimeoutQueue(clientManager))
				{
					// Example: last access at 10000, timeout 60000 and now 69500 give 500, under
					// 1000, so the client is taken without waiting; an empty queue gives
					// Long.MAX_VALUE and waits until notified.
					long timeToNextTimeout = ClientManager.getTimeoutQueue(clientManager).isEmpty() ? Long.MAX_VALUE : ((ClientProxy)ClientManager.getTimeoutQueue(clientManager).first()).getLastAccessTime() +
						ClientManager.getTimeout(clientManager) - System.currentTimeMillis();

					if (timeToNextTimeout > 1000)
					{
						// Tested under the same lock stop() uses for notifyAll, so a stop request
						// cannot slip between this check and the wait.
						if (!stopRequested)
						{
							// wait until notified or until the earliest timeout is due
							try
							{
								if (ClientManager.getLog().isTraceEnabled())
								{
									final StringBuffer buf = new StringBuffer(""); //$NON-NLS-1$
									for (ClientProxy cp : ClientManager.getTimeoutQueue(clientManager))
									{
										buf.append(" "); //$NON-NLS-1$
										buf.append(cp.getClientInfo().getClientId());
										buf.append(""); //$NON-NLS-1$
										buf.append(cp.getLastAccessTime());
										buf.append(""); //$NON-NLS-1$
									}
									buf.append(STRINGS[1]);
									ClientManager.getLog().trace(STRINGS[4] + timeToNextTimeout + STRINGS[3] + buf);
								}
								ClientManager.getTimeoutQueue(clientManager).wait(timeToNextTimeout);
							}
							catch (InterruptedException e)
							{
								// continue
							}
						}
					}

					if (ClientManager.getLog().isTraceEnabled())
					{
						final StringBuffer buf = new StringBuffer(""); //$NON-NLS-1$
						for (ClientProxy cp : ClientManager.getTimeoutQueue(clientManager))
						{
							buf.append(" "); //$NON-NLS-1$
							buf.append(cp.getClientInfo().getClientId());
							buf.append(""); //$NON-NLS-1$
							buf.append(cp.getLastAccessTime());
							buf.append(""); //$NON-NLS-1$
						}
						buf.append(STRINGS[1]);
						ClientManager.getLog().trace(STRINGS[2] + buf.toString());
					}

					if (!ClientManager.getTimeoutQueue(clientManager).isEmpty())
					{
						ClientProxy clientProxy = (ClientProxy)ClientManager.getTimeoutQueue(clientManager).first();
						timeToNextTimeout = clientProxy.getLastAccessTime() + ClientManager.getTimeout(clientManager) - System.currentTimeMillis();

						if (timeToNextTimeout < 1000 && !stopRequested)
						{
							// the first client has timed out or is about to; take it off the queue
							final Iterator<ClientProxy> i = ClientManager.getTimeoutQueue(clientManager).iterator();
							timedOutClient = i.next();
							// Unlike the expiry dispatcher, this loop does not add the client
							// back; it leaves the queue whatever its state.
							i.remove();
						}
					}
				}

				// Runs after the monitor is released, so markTimedOut() is never called while the
				// queue lock is held.
				if (timedOutClient != null && timedOutClient.isActive())
				{
					timedOutClient.markTimedOut();
					if (ClientManager.getLog().isTraceEnabled())
					{
						ClientManager.getLog().trace(STRINGS[5] + timedOutClient.getClientInfo().getClientId());
					}
				}
			}
			catch (Throwable e)
			{
				// Throwable is caught, errors included, so the thread keeps running; the
				// one-second sleep keeps a repeating failure from spinning the loop.
				ClientManager.getLog().error(STRINGS[0], e);
				// keep going, wait for a bit
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					// ignore, continue
				}
			}
		}
	}

	public void stop()
	{
		stopRequested = true;
		synchronized (ClientManager.getTimeoutQueue(clientManager))
		{
			ClientManager.getTimeoutQueue(clientManager).notifyAll();
		}
	}
}
