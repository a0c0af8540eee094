/*
 * Checks each data server's connection and then loads its table metadata, intended to run as a
 * Runnable. Server names come from the server manager, with the server stored under
 * defaultServerName put first when it exists. A first pass tests each connection and that table
 * and view names can be listed; a second pass fetches every table. Servers whose config names a
 * data model to clone from are skipped in both passes, and any failure flags that server invalid.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.support.DataServer;
import com.pritalia.j2db.util.Debug;

class ServerConnectionChecker implements Runnable
{
	private final IServerManagerInternal serverManager;
	private static final String defaultServerName = decode("");

	ServerConnectionChecker(IServerManagerInternal serverManager)
	{
		this.serverManager = serverManager;
	}

	// the string constants are stored XOR-scrambled with a five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// The key cycles with the character index modulo 5, e.g. index 7 gives 7 % 5 = 2 and uses
		// key 123.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 11;
					break;
				case 1 :
					key = 25;
					break;
				case 2 :
					key = 123;
					break;
				case 3 :
					key = 124;
					break;
				default :
					key = 39;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void run()
	{

		try
		{
			// check connections
			String[] servers = serverManager.getServerNames(true, false, false, false);
			DataServer ds = (DataServer)serverManager.getServer(defaultServerName);
			// Builds a new array one longer than the list so the default server sits at index 0
			// and is checked before the rest.
			if (ds != null)
			{
				String[] tmp = new String[servers.length + 1];
				System.arraycopy(servers, 0, tmp, 1, servers.length);
				tmp[0] = defaultServerName;

				servers = tmp;
			}

			// first check connections
			for (String serverName : servers)
			{
				// Connection tests for all servers finish before any table loading starts in the
				// second loop.
				ds = (DataServer)serverManager.getServer(serverName, true, false);
				// check the connection of the clonefrom part
				if (ds != null && ds.getConfig().getDataModelCloneFrom() == null)
				{
					try
					{
						// A failed connection test skips the listing check and is logged only at
						// trace level, while a failed listing is logged as an error.
						ds.testConnection(0);
						// also check is get table works
						try
						{
							ds.getTableAndViewNames(false);
						}
						catch (Exception e)
						{
							ds.flagInvalid();
							Debug.error(e);
						}

					}
					catch (Exception e)
					{
						ds.flagInvalid();
						Debug.trace(e);
					}
				}
			}

			// then load tables
			for (String serverName : servers)
			{
				// Uses true for the third flag, unlike the first pass, and re-checks the
				// clone-from condition for the server returned here.
				ds = (DataServer)serverManager.getServer(serverName, true, true);
				// check the table part of the clonefrom part
				if (ds != null && ds.getConfig().getDataModelCloneFrom() == null)
				{
					try
					{
						// The first table that fails to load ends loading for this server only;
						// the loop then moves to the next server.
						for (String table : ds.getTableAndViewNames(false))
						{
							ds.getTable(table);
						}
					}
					catch (Exception e)
					{
						ds.flagInvalid();
						Debug.error(e);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures outside the per-server handlers, such as from getServerNames, end the whole
			// run after logging.
			Debug.error(e);
		}
	}

}
