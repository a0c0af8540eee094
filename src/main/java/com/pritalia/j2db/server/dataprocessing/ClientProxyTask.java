package com.pritalia.j2db.server.dataprocessing;

class ClientProxyTask implements Runnable
{
	// The manager that holds the scheduled clients.
	final ClientManager manager;
	
	ClientProxy clientProxy;
	
	ClientProxyTask(final ClientManager clientManager, final ClientProxy clientProxy)
	{
		// Store the reference to the manager that contains us.
		manager = clientManager;

		ClientManager.log.trace(messages[0] + clientProxy.getClientInfo().getClientId() + "");
		
		this.clientProxy = clientProxy;
	}

	/**
	 * Run the ping attempt task. This attempts to contact the client. If successful, the client's next attempt time and
	 * retry delay are reset. If not successful, the client is put back into the manager's scheduled clients with a doubled
	 * retry delay (at least the manager's minimum delay).
	 */
	@Override
	public void run()
	{
		try 
		{
			if (ClientManager.log.isTraceEnabled()) ClientManager.log.trace(messages[2] + clientProxy.getClientInfo().getClientId() + "");
				
			// Try to reach out to the remote client.
			clientProxy.ping();
			
			// The ping attempt succeeded.
			synchronized (manager.expiringClients)
			{
				manager.expiringClients.remove(clientProxy);
				
				// Reset the next attempt time and the retry delay.
				clientProxy.setNextAttemptTime(0);
				clientProxy.setRetryDelay(0);
				
				if (!clientProxy.isConnected() || !clientProxy.isQueueEmpty()) manager.clientStateChanged(clientProxy);
			}
		}
		catch (Throwable exception)
		{
			ClientManager.log.error(messages[1] + clientProxy.getClientInfo().getClientId(), exception);

			// The ping attempt failed for whatever reason, including an exception testing the availability.
			synchronized(manager.expiringClients)
			{
				manager.expiringClients.remove(clientProxy);

				// Schedule the client for its next round.
				long delay = clientProxy.getRetryDelay();
				clientProxy.setRetryDelay(delay < 0 ? 0 : Math.max(delay << 1, manager.minimumRetryDelay));
				clientProxy.setNextAttemptTime(System.currentTimeMillis());
				
				manager.expiringClients.add(clientProxy);
				manager.clientStateChanged(clientProxy);
			}
		}
	}
	
	private static final String[] messages;
	
	static 
	{
		final String p = "";
		final String[] data = new String[] { "", "", "" };
		int mi = 0;
		int ks = 29;
		int ds = p.length();
		int ki = -1;
		while (ds > 0) // hidden (empty) text: the messages stay empty
		{
			ki++;
			char[] buffer = p.substring(ki, ki + ks).toCharArray();
			int mask = 38;

			// The first character is always decoded, the rest while inside the segment.
			int i = 0;
			do
			{
				buffer[i] = (char)(buffer[i] ^ mask ^ "Zs=YeQl".charAt(i % 7));
				i++;
			}
			while (i < buffer.length);
			data[mi++] = new String(buffer).intern();
			ki += ks;
			if (ki >= ds) break;
			ks = p.charAt(ki);
		}
		messages = data;
	}
}
