package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>The ClientProxyDispatcher is an independent execution thread which maintains the pool of client proxies
 *    that are active at any given time, and dispatches them for execution if it is time for those tasks to run.
 * <br>
 *    Its main function is to schedule the contact pings of registered clients, to ensure that those clients are
 *    still functional. </p>
 *    
 * <p>Proxy objects are held by the client manager, ordered by their next attempt time. The dispatcher picks up
 *    the first such object and once it is actually ready to execute it will schedule the task to the manager's
 *    executor.</p>
 */
class ClientProxyDispatcher  implements Runnable
{
	private final ClientManager manager;
	
	ClientProxyDispatcher(final ClientManager clientManager)
	{
		manager = clientManager;
	}

	/** 
	 * Break out of the loop at the earliest opportunity.
	 */
	private volatile boolean stopRequested;
	
	/**
	 * Implement the main ClientProxyDispatcher loop.
	 */
	@SuppressWarnings("nls")
	public void run()
	{
		while (true)
		{		
			if (stopRequested) break;

			try 
			{
				// This will hold a client to be dispatched on an iteration...
				ClientProxy clientToDispatch = null;
				
				synchronized(manager.scheduledClients)
				{
					// If our set is empty we wait until notified; this also avoids a NoSuchElementException from first().
					long nextWaitTime = manager.scheduledClients.isEmpty() ? Long.MAX_VALUE : manager.scheduledClients.first().getNextAttemptTime() - System.currentTimeMillis();
					
					// Wait until the first client is due, or until the set is changed and we are notified.
					if (nextWaitTime > 1000 && !stopRequested) try
					{
						if (ClientManager.log.isTraceEnabled())
						{
							StringBuffer sb = new StringBuffer("");
							for (ClientProxy p : manager.scheduledClients)
							{
								sb.append(" ");
								sb.append(p.getClientInfo().getClientId());
								sb.append("");
								sb.append(p.getNextAttemptTime());
								sb.append("");
							}
							sb.append(messages[0]);
							ClientManager.log.trace(messages[2] + nextWaitTime + messages[4] + sb);
						}
						
						// An interrupted wait is ignored; the loop evaluates the set again.
						manager.scheduledClients.wait(nextWaitTime);
					}
					catch (InterruptedException exception)
					{
					}

					if (ClientManager.log.isTraceEnabled())
					{
						StringBuffer sb = new StringBuffer("");
						for (ClientProxy p : manager.scheduledClients)
						{
							sb.append(" ");
							sb.append(p.getClientInfo().getClientId());
							sb.append("");
							sb.append(p.getNextAttemptTime());
							sb.append("");
						}
						sb.append(messages[1]);
						ClientManager.log.trace(messages[3] + sb.toString());
					}

					// Now see if there's something ready.
					if (!manager.scheduledClients.isEmpty() && manager.scheduledClients.first().getNextAttemptTime() - System.currentTimeMillis() < 1000 && !stopRequested)
					{
						// The first client is due: take it out of the set.
						Iterator<ClientProxy> iterator = manager.scheduledClients.iterator();
						ClientProxy nextClientToDispatch = iterator.next();
						iterator.remove();
						
						// If it still needs a ping, put it back with the maximum time and dispatch it.
						if (nextClientToDispatch.needsPing())
						{
							// Push the client back with a suitably-high execution time so we select
							// the next client the next go around.
							nextClientToDispatch.setNextAttemptTime(Long.MAX_VALUE);
							manager.scheduledClients.add(nextClientToDispatch);

							// The client can be dispatched.
							clientToDispatch = nextClientToDispatch;
						}
					}
				}

				if (clientToDispatch != null)
				{
					if (manager.executor.isShutdown())
					{						
						Debug.trace(messages[7]);
					}
					else
					{
						manager.executor.execute(new ClientProxyTask(manager, clientToDispatch));
					}
				}
			}
			catch (Exception ex)
			{
				if (ex instanceof RejectedExecutionException && manager.executor.isShutdown())
				{
					ClientManager.log.debug(messages[5], ex);
					return;
				}
				else
				{
					// If there is an error print it out and pause it for a second to not overload the server in case of problems repeated again and again.
					ClientManager.log.error(messages[6], ex);

					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException stop)
					{
					}
				}
			}
		}
	}
	
	/**
	 * Act on a request to stop the execution of the client manager's working.
	 */
	public void stop()
	{
		stopRequested = true;
		synchronized (manager.scheduledClients)
		{
			manager.scheduledClients.notifyAll();
		}
	}
	
	private static final String[] messages;
	
	static 
	{
		// The messages are stored in two encoded parts, each with its own mask.
		String p = "";
		final String[] data = new String[8];
		int mi = 0;
		int ks = 2;
		int ds = p.length();
		int ki = -1;
		int limit = 119;
		boolean secondPart = false;
		while (true)
		{
			ki++;
			char[] buffer = p.substring(ki, ki + ks).toCharArray();
			int mask = limit;

			// The first character is always decoded, the rest while inside the segment.
			int i = 0;
			do
			{
				buffer[i] = (char)(buffer[i] ^ mask ^ "\u001dQG$eM\u0015".charAt(i % 7));
				i++;
			}
			while (i < buffer.length);
			data[mi++] = new String(buffer).intern();
			ki += ks;
			if (ki < ds)
			{
				ks = p.charAt(ki);
				continue;
			}
			if (secondPart) break;
			p = "";
			ds = p.length();
			ks = 30;
			ki = -1;
			limit = 75;
			secondPart = true;
		}
		messages = data;
	}

}
