/*
 * Checks and warms up database servers in two passes over the valid server names. One named server
 * is moved to the front when it exists. The first pass tests each server's connection and table
 * listing, and flags the server invalid when either fails. The second pass loads every table of
 * each server the manager still returns, flagging it invalid on error. Exceptions are logged, not
 * propagated.
 */
package com.pritalia.j2db.server;

import com.pritalia.j2db.persistence.Server;
import com.pritalia.j2db.persistence.ServerManager;
import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.List;

class ServerConnectionChecker implements Runnable
{
	private final ServerManager serverManager;
	private static final String firstServerName = decode(""); //$NON-NLS-1$

	ServerConnectionChecker(ServerManager serverManager)
	{
		this.serverManager = serverManager;
	}

	/**
	 * XOR-decodes an encoded string literal with a repeating five-value key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 23;
					break;
				case 1 :
					key = 111;
					break;
				case 2 :
					key = 52;
					break;
				case 3 :
					key = 120;
					break;
				default :
					key = 54;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void run()
	{
		try
		{
			String server_names[] = serverManager.getServerNames(true, false, false, false);
			if (serverManager.getServer(firstServerName) != null)
			{
				// The listed names shift up one slot and the named server takes index 0. For
				// example, three names become four, with the named server first.
				String[] servers = new String[server_names.length + 1];
				System.arraycopy(server_names, 0, servers, 1, server_names.length);
				servers[0] = firstServerName;
				server_names = servers;
			}
			for (String name : server_names) //connect
			{
				// Asked with false as the third argument here; the cache pass below asks with
				// true.
				Server s = (Server)serverManager.getServer(name, true, false);
				if (s != null)
				{
					try
					{
						// A failed connection test is only traced, while a failed listing after a
						// good connection is logged as an error. Both flag the server invalid.
						s.testConnection(0);
						try
						{
							s.getTableAndViewNames();
						}
						catch (Exception e)
						{
							s.flagInvalid();
							Debug.error(e);
						}
					}
					catch (Exception e)
					{
						s.flagInvalid();
						Debug.trace(e);
					}
				}
			}

			for (String name : server_names) //fill cache
			{
				Server s = (Server)serverManager.getServer(name, true, true);
				if (s != null)
				{
					try
					{
						List<String> tableNames = s.getTableAndViewNames();
						for (Iterator<String> it = tableNames.iterator(); it.hasNext();)
						{
							// Fetched only so each table gets loaded; the returned table is
							// discarded.
							s.getTable(it.next());
						}
					}
					catch (Exception e)
					{
						s.flagInvalid();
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

}
