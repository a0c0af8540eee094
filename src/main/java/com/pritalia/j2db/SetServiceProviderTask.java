/*
 * Runnable that installs its client as the global service provider when run.
 */
package com.pritalia.j2db;

class SetServiceProviderTask implements Runnable
{
	final J2DBClient client;

	SetServiceProviderTask(J2DBClient j2dbClient)
	{
		client = j2dbClient;
	}

	public void run()
	{
		J2DBGlobals.setServiceProvider(client);
	}
}
