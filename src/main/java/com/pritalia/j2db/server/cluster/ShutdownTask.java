package com.pritalia.j2db.server.cluster;

import java.util.TimerTask;

/**
 * Stops the server when the cluster stayed unreachable for the configured time.
 */
class ShutdownTask extends TimerTask
{
	private final NodeListener listener;

	ShutdownTask(NodeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		listener.forceShutdown();
	}
}
