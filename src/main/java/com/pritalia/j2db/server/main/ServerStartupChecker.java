/*
 * Checks configured database servers in a background run, with the default server moved to the
 * front of the list. A first pass tests each server's connection and lists its tables and views; a
 * second pass loads every table. Servers whose config names a data model to clone from are skipped
 * in both passes, and a failing server is flagged invalid without stopping the others.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

import java.util.List;

class ServerStartupChecker implements Runnable
{
	private final ServerManager serverManager;

	ServerStartupChecker(ServerManager serverManager)
	{
		this.serverManager = serverManager;
	}

	@Override
	public void run()
	{
		try
		{
			String serverNames[] = serverManager.getServerNames(true, false, false, false);

			DatabaseServer s = (DatabaseServer)serverManager.getServer(defaultServerName);
			if (s != null)
			{
				// Example: names A and B with the default server present give the array default,
				// A, B, so the default is checked first.
				String[] prepend = new String[serverNames.length + 1];
				System.arraycopy(serverNames, 0, prepend, 1, serverNames.length);
				prepend[0] = defaultServerName;
				serverNames = prepend;
			}

			//this will make sure we connect to each server to check if we can use it
			for (String name : serverNames)
			{
				DatabaseServer server = (DatabaseServer)serverManager.getServer(name, true, false);
				if (server != null && server.getConfig().getDataModelCloneFrom() == null)
				{
					try
					{
						server.testConnection(0);
						try
						{
							server.getTableAndViewNames(false);
						}
						catch (Exception e)
						{
							// The connection worked but listing tables failed, which is logged as
							// an error; a failed connection below is only traced.
							server.flagInvalid();
							Debug.error(e);
						}
					}
					catch (Exception e)
					{
						server.flagInvalid();
						Debug.trace(e);
					}
				}

			}

			// this will make sure we get the data model
			for (String name : serverNames)
			{
				// Runs only after all connection checks are done, so each server is known to
				// connect or is already flagged before its tables are read.
				DatabaseServer server = (DatabaseServer)serverManager.getServer(name, true, true);
				if (server != null && server.getConfig().getDataModelCloneFrom() == null)
				{
					try
					{
						List<String> tableNames = server.getTableAndViewNames(false);
						for (String tableName : tableNames)
						{
							// Fetches each table in turn so the data model is read for all of
							// them; one failing table flags the whole server and skips its
							// remaining tables.
							server.getTable(tableName);
						}
					}
					catch (Exception e)
					{
						server.flagInvalid();
						Debug.error(e);
					}
				}
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	private static final String defaultServerName = "".intern();

}
