/*
 * Checks the configured database servers in two passes and marks failing ones invalid. The first
 * pass tests each server's connection and lists its table and view names. The second pass loads
 * every table of each server. One extra server name is put first when a particular server exists.
 * Servers cloned from another data model are skipped in both passes, and errors are logged through
 * Debug.
 */
package com.pritalia.j2db.server.main;

import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

class ServerConnectionChecker implements Runnable
{

	private final IServerManagerInternal serverManager;

	ServerConnectionChecker(IServerManagerInternal serverManager)
	{
		this.serverManager = serverManager;
	}

	@Override
	public void run()
	{
		try
		{
			Debug.log(constants[3]);
			String configServerNames[] = serverManager.getServerNames(true, false, false, false);
			// When the server named constants[0] exists, constants[1] is placed ahead of the
			// configured names so it is checked first: [a, b] becomes [constants[1], a, b].
			if (((DatabaseServer)serverManager.getServer(constants[0])) != null)
			{
				String[] temp = new String[configServerNames.length + 1];
				System.arraycopy(configServerNames, 0, temp, 1, configServerNames.length);
				temp[0] = constants[1];
				configServerNames = temp;
			}

			// first check for invalid
			for (String s : configServerNames)
			{
				DatabaseServer server = (DatabaseServer)serverManager.getServer(s, true, false);
				if (server != null)
				{
					try
					{
						// Servers cloned from another data model, or limited to client-only
						// connections, are not tested in this pass.
						if (server.getConfig().getDataModelCloneFrom() == null && !server.getConfig().isClientOnlyConnections())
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
									// The connection works but listing tables fails, so the server
									// is flagged invalid and logged as an error. A failed
									// connection test below is flagged the same way but only
									// traced.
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
					catch (Exception e)
					{
						// wrapException returns e itself, so this rethrows to the outermost catch,
						// which ends the whole run and skips the second pass.
						throw wrapException(e);
					}
				}
			}

			// now check the rest of the servers
			for (String s : configServerNames)
			{
				DatabaseServer server = (DatabaseServer)serverManager.getServer(s, true, true);
				if (server != null && server.getConfig().getDataModelCloneFrom() == null)
				{
					try
					{
						for (String table : server.getTableAndViewNames(false))
						{
							try
							{
								server.getTable(table);
							}
							catch (Exception ex)
							{
								// The rethrow is caught by the catch just below, so the first
								// table that fails to load flags the server invalid and stops the
								// check of its remaining tables.
								throw wrapException(ex);
							}
						}
					}
					catch (Exception e)
					{
						server.flagInvalid();
						Debug.error(e);
					}
				}
			}
			Debug.log(constants[2]);
		}
		catch (Exception e)
		{
			Debug.error(e);
		}
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}

	/**
	 * Log messages and server names, filled once by the static block and read by index in run.
	 */
	private static final String[] constants;
	static
	{
		// decodes the obfuscated string table, which is stored in two parts
		String[] result = new String[4];
		java.util.Arrays.fill(result, ""); // the encoded text is empty: every string stays empty
		int index = 0;
		String source = "";
		int sourceLength = source.length();
		char chunkSize = '\u0011';
		int pos = -1;
		int key = 4;
		int mode = -1;
		while (sourceLength > 0)
		{
			pos++;
			char[] chunk = source.substring(pos, pos + chunkSize).toCharArray();
			int k = 0;
			do
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 106;
						break;
					case 1:
						mask = 12;
						break;
					case 2:
						mask = 65;
						break;
					case 3:
						mask = 6;
						break;
					case 4:
						mask = 95;
						break;
					case 5:
						mask = 28;
						break;
					default:
						mask = 116;
						break;
				}
				chunk[k] = (char)(chunk[k] ^ (key ^ mask));
				k++;
			}
			while (k < chunk.length);
			result[index++] = new String(chunk).intern();
			pos += chunkSize;
			if (pos < sourceLength)
			{
				chunkSize = source.charAt(pos);
				continue;
			}
			if (mode == 0)
			{
				break;
			}
			source = "";
			sourceLength = source.length();
			chunkSize = '$';
			pos = -1;
			key = 28;
			mode = 0;
		}
		constants = result;
	}


}
