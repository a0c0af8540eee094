/*
 * Checks the configured database servers in the background. It takes the server names from the
 * manager and, when the repository server exists, puts it first in the list. A first pass tests
 * each connection and lists its tables and views. A second pass loads every listed table, so it
 * runs against connections the first pass has already checked. Failing servers are flagged
 * invalid. Servers that have a data-model clone source are skipped in both passes. Every exception
 * is logged and none leaves run().
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

import java.util.Iterator;

class ServerConnectionChecker implements Runnable
{
	private final IServerManagerInternal serverManager;
	/**
	 * Repository server name, set in the static block below.
	 */
	private final static String repositoryServerName;

	ServerConnectionChecker(IServerManagerInternal sm)
	{
		this.serverManager = sm;
	}

	@Override
	public void run()
	{
		try
		{
			String[] ts = serverManager.getServerNames(true, false, false, false);
			DatabaseServer repoServer = (DatabaseServer)serverManager.getServer(repositoryServerName);
			if (repoServer != null)
			{
				// Shifts the names one place right to put the repository first, for example {a, b}
				// becomes {repo, a, b}.
				String[] nts = new String[ts.length + 1];
				System.arraycopy(ts, 0, nts, 1, ts.length);
				nts[0] = repositoryServerName;
				ts = nts;
			}
			for (String serverName : ts)
			{
				DatabaseServer db = (DatabaseServer)serverManager.getServer(serverName, true, false);
				if ((db != null) && (db.getConfig().getDataModelCloneFrom() == null))
				{
					try
					{
						db.testConnection(0);
						//ok
						try
						{
							db.getTableAndViewNames(false);
						}
						catch (Exception e)
						{
							// The connection worked but listing tables failed. This is logged as
							// an error, while a failed connection test below is only traced.
							db.flagInvalid();
							Debug.error(e);
						}
					}
					catch (Exception e)
					{
						db.flagInvalid();
						Debug.trace(e);
					}
				}
			}

			// do the table existing check always last, so that the connections are up to date for example
			// in case one gets invalid at start up.
			for (String serverName : ts)
			{
				// Fetched again with different flags than in the first pass.
				DatabaseServer db = (DatabaseServer)serverManager.getServer(serverName, true, true);
				if ((db != null) && (db.getConfig().getDataModelCloneFrom() == null))
				{
					try
					{
						//test if tables exist
						Iterator<String> it = db.getTableAndViewNames(false).iterator();
						while (it.hasNext())
						{
							db.getTable(it.next());
						}
					}
					catch (Exception e)
					{
						db.flagInvalid();
						Debug.error(e);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Debug.error(ex);
		}
	}

	static
	{
		// the string is stored xor-encoded
		char[] a = "".toCharArray();
		int g = 0;
		do
		{
			a[g] = (char)(a[g] ^ "Q\u0018,91".charAt(g % 5));
			g++;
		}
		while (g < a.length);
		repositoryServerName = new String(a).intern();
	}

}
