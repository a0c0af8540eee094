package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Removes, every check interval, the client proxies that lost their client and had no activity for longer than the session timeout.
 */
class ClientPurgeTask implements Runnable
{
	private final ClientManager manager;

	ClientPurgeTask(ClientManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		try
		{
			long limit = System.currentTimeMillis() - ClientManager.getSessionTimeout(manager);
			for (ClientProxy client : manager.getClientsCopy().values())
			{
				if (!client.hasClient() && client.getActivityTimestamp() < limit)
				{
					manager.removeClient(client.getClientInfo().getClientId(), null, 0);
				}
			}
		}
		catch (Throwable e)
		{
			Debug.error(e);
		}
		finally
		{
			ScheduledExecutorService executor = ClientManager.getExecutor(manager);
			if (!executor.isShutdown()) executor.schedule(this, ClientManager.getCheckInterval(manager), TimeUnit.MILLISECONDS);
		}
	}
}
