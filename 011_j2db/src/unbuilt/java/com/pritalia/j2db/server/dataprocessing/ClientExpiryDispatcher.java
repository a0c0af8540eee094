/*
 * Runs as a background loop that hands clients whose expire time has come to the manager's expiry
 * executor. Under the expiry queue's monitor it treats the first element as the next one due,
 * waits until that one is within one second of its expire time or the queue is notified, then
 * removes it. An active client is put back with expire time Long.MAX_VALUE and, once the lock is
 * released, a ClientExpiryTask for it goes to the executor. stop() sets the volatile flag and
 * notifies the queue so a waiting run() wakes and leaves the loop.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

class ClientExpiryDispatcher implements Runnable
{
	private volatile boolean stopRequested;

	final ClientManager clientManager;

	private static final String[] STRINGS;

	static
	{
		// runtime XOR decoding of the class's string table
		String[] encoded = { "", "", "", "", "", "" };
		int[] key = { 98, 10, 22, 80, 112 };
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

	private ClientExpiryDispatcher(ClientManager clientManager)
	{
		this.clientManager = clientManager;
	}

	ClientExpiryDispatcher(ClientManager clientManager, ClientExpiryDispatcher ignored)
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
				ClientProxy clientToExpire = null;

				synchronized (ClientManager.getExpiryQueue(clientManager))
				{
					// An empty queue gives Long.MAX_VALUE, which passes the 1000 ms test and makes
					// the wait last until a notify. Example: an expire time 5000 ms ahead waits
					// 5000 ms; one 800 ms ahead, or already past, skips the wait.
					long timeToNextTimeout = ClientManager.getExpiryQueue(clientManager).isEmpty() ? Long.MAX_VALUE : ((ClientProxy)ClientManager.getExpiryQueue(clientManager).first()).getExpireTime() -
						System.currentTimeMillis();

					if (timeToNextTimeout > 1000)
					{
						// Tested under the same lock stop() takes for notifyAll, so a stop request
						// is either seen here or wakes the wait and cannot fall between them.
						if (!stopRequested)
						{
							// wait until notified or until the earliest expire time is due
							try
							{
								if (ClientManager.getLog().isTraceEnabled())
								{
									final StringBuffer buf = new StringBuffer(""); //$NON-NLS-1$
									for (ClientProxy cp : ClientManager.getExpiryQueue(clientManager))
									{
										buf.append(" "); //$NON-NLS-1$
										buf.append(cp.getClientInfo().getClientId());
										buf.append(""); //$NON-NLS-1$
										buf.append(cp.getExpireTime());
										buf.append(""); //$NON-NLS-1$
									}
									buf.append(STRINGS[0]);
									ClientManager.getLog().trace(STRINGS[2] + timeToNextTimeout + STRINGS[1] + buf);
								}
								// The delay is always above 1000 ms at this point, never 0, which
								// wait would treat as no time limit.
								ClientManager.getExpiryQueue(clientManager).wait(timeToNextTimeout);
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
						for (ClientProxy cp : ClientManager.getExpiryQueue(clientManager))
						{
							buf.append(" "); //$NON-NLS-1$
							buf.append(cp.getClientInfo().getClientId());
							buf.append(""); //$NON-NLS-1$
							buf.append(cp.getExpireTime());
							buf.append(""); //$NON-NLS-1$
						}
						buf.append(STRINGS[0]);
						ClientManager.getLog().trace(STRINGS[5] + buf.toString());
					}

					if (!ClientManager.getExpiryQueue(clientManager).isEmpty())
					{
						ClientProxy clientProxy = (ClientProxy)ClientManager.getExpiryQueue(clientManager).first();
						timeToNextTimeout = clientProxy.getExpireTime() - System.currentTimeMillis();
						if (timeToNextTimeout < 1000 && !stopRequested)
						{
							// eat the client which is about to expire or has expired
							final Iterator<ClientProxy> i = ClientManager.getExpiryQueue(clientManager).iterator();
							clientToExpire = i.next();
							// The client is taken out before its expire time changes and added
							// back after, so the set re-inserts it under the new value.
							i.remove();
							if (clientToExpire.isActive())
							{
								// requeue with the maximum expire time and dispatch it below
								clientToExpire.setExpireTime(Long.MAX_VALUE);
								// With Long.MAX_VALUE the client is never picked again on a later
								// pass, unless its expire time is reset: as head it yields a huge
								// delay, and otherwise it is not first.
								ClientManager.getExpiryQueue(clientManager).add(clientToExpire);
							}
							else
							{
								clientToExpire = null;
							}
						}
					}
				}

				// Dispatch happens after the synchronized block, so the executor is never called
				// while the queue lock is held.
				if (clientToExpire != null)
				{
					// dispatch for expiry
					if (ClientManager.getExpiryExecutor(clientManager).isShutdown())
					{
						Debug.trace(STRINGS[4]);
					}
					else
					{
						// otherwise the execute will throw an RejectedExecutionException that is logged and catched further below...
						ClientManager.getExpiryExecutor(clientManager).execute(new ClientExpiryTask(clientManager, clientToExpire));
					}
				}
			}
			catch (Exception e)
			{
				// A rejection after shutdown, including one racing past the isShutdown check
				// above, ends the loop; any other exception is logged, followed by a one-second
				// pause so it cannot spin.
				if (e instanceof RejectedExecutionException && ClientManager.getExpiryExecutor(clientManager).isShutdown())
				{
					// the executor has been shut down; log as debug and stop
					ClientManager.getLog().debug(STRINGS[4], e);
					break;
				}

				ClientManager.getLog().error(STRINGS[3], e);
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
		synchronized (ClientManager.getExpiryQueue(clientManager))
		{
			ClientManager.getExpiryQueue(clientManager).notifyAll();
		}
	}
}
