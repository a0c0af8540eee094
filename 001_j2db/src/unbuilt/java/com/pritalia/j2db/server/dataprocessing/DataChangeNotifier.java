/*
 * Sends one statement's data change to the clients connected to the same server and table, run as
 * a Runnable after the statement executes. The constructor records the originating client id, the
 * statement, its result set and primary key values, and takes tenant values from the originating
 * client's info when none are passed. run() first sends the change to the statements recorder,
 * unless that recorder made the change. It then sends it to every other client that has a filter
 * on the table. On a table with tenant columns it skips clients whose tenant values share nothing
 * with the change's tenant values; notifyClients picks between a cache flush and a row change for
 * each target.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IClient;
import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.ISQLStatement;
import com.pritalia.j2db.dataprocessing.ValueFactory;
import com.pritalia.j2db.persistence.IServer;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.Utils;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Set;

// notifies the connected clients of a data change done by a statement
class DataChangeNotifier implements Runnable
{

	private final ClientIds manager;

	private final String clientId;
	private final ISQLStatement statement;
	private final Object[] values;
	private final Object[] tenantValues;
	private final IDataSet dataSet;
	private final String serverName;

	DataChangeNotifier(ClientIds manager, String dataSource, ISQLStatement statement, IDataSet result, Object[] pks, Object[] tenantValues)
	{
		this.manager = manager;
		// The dataSource argument is stored as the originating client id; it is compared with
		// other client ids and used to look up that client's tenant values.
		this.clientId = dataSource;
		this.statement = statement;
		this.dataSet = result;
		this.values = pks;
		Object[] tenantValues_copy = tenantValues;
		if (tenantValues_copy == null)
		{
			if (manager.clientPlugin != null)
			{
				ClientProxy client = manager.clientPlugin.getClient(dataSource);
				if (client != null) tenantValues_copy = client.getClientInfo().getTenantValue();
			}
		}
		this.tenantValues = tenantValues_copy;
		this.serverName = statement.getServerName();
	}

	@Override
	public void run()
	{
		// Nothing is sent for a null or empty result set.
		if (dataSet != null && dataSet.getRowCount() > 0)
		{

			String tableName = statement.getTableName();

			Set<String> clientIDs = manager.getTableFilters(serverName, tableName);
			if (manager.clientPlugin != null)
			{
				// single row insert action
				if (statement.getAction() == 2 && dataSet.getRowCount() == 1)
				{
					// replace byte array values with markers
					if (!ClientIds.LOCALSERVER_CLIENT_ID.equals(clientId) && values != null)
					{
						// Byte arrays longer than 16 bytes are swapped for a blob marker in place,
						// so a 20-byte key becomes a marker and a 16-byte key is kept. The
						// caller's pks array is changed too, because it is not copied.
						for (int i = 0; i < values.length; i++)
						{
							if (values[i] instanceof byte[])
							{
								byte[] array = (byte[])values[i];
								if (array.length > 16)
								{
									values[i] = ValueFactory.createBlobMarkerValue();
								}
							}
						}
					}
				}

				// The first row must exist and hold at least one value; otherwise only a warning
				// with the data set and statement is logged.
				if (dataSet.getRow(0) != null && dataSet.getRow(0).length != 0)
				{
					// notify the statements recorder, unless the change came from it
					if (manager.StatementsRecorder != null && !manager.StatementsRecorder.getUuid().equals(clientId))
					{
						notifyClients(dataSet, serverName, tableName, manager.StatementsRecorder, tenantValues);
					}
					// notify the other connected clients of this table, skipping clients of another tenant on a tenant table
					Boolean tenant_table = null;
					// tenant_table is null until the table has been looked up, then it is reused
					// for every later client. It is only looked up the first time a client's
					// tenant values do not match.
					for (String aClientId : Utils.iterate(clientIDs))
					{
						try
						{
							ClientProxy otherClient = manager.clientPlugin.getClient(aClientId);
							if (otherClient != null)
							{
								if (!aClientId.equals(clientId))
								{
									boolean notify = true;
									// No tenant check is made when the change has no tenant values
									// or the table is already known to have no tenant columns.
									if (tenantValues != null && !Boolean.FALSE.equals(tenant_table))
									{
										Object[] otherClientId = otherClient.getClientInfo().getTenantValue();
										if (!tenantMatches(otherClientId, tenantValues))
										{
											if (tenant_table == null)
											{
												IServer server = manager.getServerManager().getServer(serverName);
												tenant_table = Boolean.valueOf(!server.getTable(tableName).getTenantColumns().isEmpty());
											}
											if (tenant_table.booleanValue())
											{
												notify = false;
											}
										}
									}

									if (notify) notifyClients(dataSet, serverName, tableName, otherClient, tenantValues);
								}
							}
						}
						catch (Exception ex)
						{
							// A failure for one client is logged and the loop moves on to the next
							// client.
							Debug.error(ex);
						}
					}
				}
				else
				{
					Debug.warn(new StringBuilder().append(messages[0]).append(dataSet.toString()).append(messages[1])
						.append(statement.toString()).toString());
				}
			}
		}

	}

	/**
	 * Returns true when either side is null, or when at least one value appears in both arrays.
	 * For example, {A, B} against {B} matches, while an empty array on either side never matches.
	 */
	private boolean tenantMatches(Object[] otherClientId, Object[] nativeTenantValues)
	{
		if (otherClientId == null || nativeTenantValues == null) return true;
		return Arrays.stream(otherClientId)
			.anyMatch(o -> Arrays.stream(nativeTenantValues).anyMatch(o2 -> Utils.equalObjects(o2, o)));
	}

	/**
	 * A TableFlushValue in the first cell turns the change into a flush of the whole table's
	 * cached data. ClientDataNotifier targets also receive the tenant values, while plain IClient
	 * targets do not. Only RemoteException is caught here, so other exceptions reach the caller.
	 */
	private void notifyClients(IDataSet inserts, String server, String table, IClient client, Object[] nativeTenantValues)
	{
		try
		{
			// a table flush value in the first row means the cached data of the whole table must be flushed
			if (inserts.getRow(0) != null && inserts.getRow(0).length > 0 && inserts.getRow(0)[0] instanceof ValueFactory.TableFlushValue)
			{
				if (client instanceof ClientDataNotifier)
				{
					((ClientDataNotifier)client).fireFlushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(server, table), nativeTenantValues);
				}
				else
				{
					client.flushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(server, table));
				}
			}
			else
			{
				if (client instanceof ClientDataNotifier)
				{
					((ClientDataNotifier)client).fireDataChange(server, table, inserts, statement.getAction(), values, nativeTenantValues);
				}
				else
				{
					client.notifyDataChange(server, table, inserts, statement.getAction(), values);
				}
			}
		}
		catch (RemoteException ex)
		{
			Debug.error(ex);
		}

	}

	/**
	 * Two text parts that the warning in run() places before the data set and before the
	 * statement.
	 */
	private static final String[] messages;

	static
	{
		// each part is xor-encoded; after the first part, a length char precedes every part
		String encodedStrings = "";
		messages = new String[2];
		int counter = 0;
		int length = encodedStrings.length();
		int partLength = 19;
		int i = -1;
		while (true)
		{
			i += 1;
			char[] charArray = encodedStrings.substring(i, i + partLength).toCharArray();
			for (int t = 0; t < charArray.length; t += 1)
			{
				int key;
				switch (t % 7)
				{
					case 0 :
						key = 93;
						break;
					case 1 :
						key = 72;
						break;
					case 2 :
						key = 58;
						break;
					case 3 :
						key = 56;
						break;
					case 4 :
						key = 38;
						break;
					case 5 :
						key = 124;
						break;
					default :
						key = 41;
						break;
				}
				charArray[t] ^= 82 ^ key;
			}
			messages[counter++] = new String(charArray).intern();
			i += partLength;
			if (i < length)
			{
				partLength = encodedStrings.charAt(i);
			}
			else
			{
				break;
			}
		}
	}

}
