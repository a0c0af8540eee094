/*
 * Runnable that BatchClientManager hands to a new thread; run starts the wrapped
 * HeadlessBatchClient on that thread and ignores the boolean result of startClient.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.server.shared.IBatchClient;

class BatchClientRunnable implements Runnable
{
	private final IBatchClient batchClient;
	final BatchClientManager batchClientManager;

	BatchClientRunnable(BatchClientManager batchClientManager, IBatchClient batchClient)
	{
		this.batchClientManager = batchClientManager;
		this.batchClient = batchClient;
	}

	@Override
	public void run()
	{
		((HeadlessBatchClient)batchClient).startClient();
	}
}
