/*
 * Runnable that pushes one executed statement's change to each client registered for the
 * statement's server and table, except the excluded client. The coordinator supplies the client
 * set and, through its client manager, each proxy. Each proxy gets either a cache flush for the
 * whole table or a change notification with the keys, action and arguments. A failure for one
 * client is logged and the loop continues.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IDelegate;

import java.util.Iterator;
import java.util.Set;

class DataChangeNotifier implements Runnable
{
	private final String excludedClientId;
	private final ISQLStatement sqlStatement;
	private final Object[] args;
	final ClientDataCoordinator coordinator;

	DataChangeNotifier(ClientDataCoordinator clientDataCoordinator, String excludedClientId, ISQLStatement sqlStatement, Object[] args)
	{
		this.coordinator = clientDataCoordinator;
		this.excludedClientId = excludedClientId;
		this.sqlStatement = sqlStatement;
		this.args = args;
	}

	public void run()
	{
		// notify the clients registered for the table, except the client that made the change
		IDataSet pks = sqlStatement.getPKs();
		// Nothing is sent when the statement has no primary-key data set or that set has zero
		// rows.
		if (pks != null && pks.getRowCount() != 0)
		{
			final String serverName = sqlStatement.getServerName();
			final String tableName = sqlStatement.getTableName();

			Set<String> clients = coordinator.getRegisteredClients(serverName, tableName);
			if (clients != null)
			{
				// replace larger byte arrays by a blob marker for single row updates
				if (sqlStatement.getAction() == 2 && pks.getRowCount() == 1 && !ClientDataCoordinator.LOCALSERVER_CLIENT_ID.equals(excludedClientId) && args != null)
				{
					// Applies only for action code 2 on a single row, when the excluded client is
					// not the local server id. Byte arrays longer than 16 bytes are replaced in
					// the shared args array itself, so a 17-byte value reaches every client below
					// as a blob marker.
					for (int i = 0; i < args.length; i++)
					{
						if (args[i] instanceof byte[] && ((byte[])args[i]).length > 16)
						{
							args[i] = ValueFactory.createBlobMarkerValue();
						}
					}
				}

				Iterator<String> it = clients.iterator();
				while (it.hasNext())
				{
					try
					{
						String client = it.next();
						ClientProxy localProxy = coordinator.clientManager.getClientProxy(client);
						// if proxy isn't here (can happen), don't notify
						if (!client.equals(excludedClientId) && localProxy != null)
						{
							// A table flush value in the first cell of the first key row makes the
							// proxy flush that table's cached data instead of receiving a row
							// notification.
							if (pks.getRow(0)[0] instanceof ValueFactory.TableFlushValue)
							{
								localProxy.flushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(serverName, tableName));
							}
							else
							{
								// unwrap if needed
								if (pks instanceof IDelegate<?>)
								{
									Object delegate = ((IDelegate<?>)pks).getDelegate();
									if (delegate instanceof IDataSet)
									{
										pks = (IDataSet)delegate;
									}
								}
								localProxy.notifyDataChange(serverName, tableName, pks, sqlStatement.getAction(), args);
							}
						}
					}
					catch (Exception e)
					{
						Debug.error(e);
					}
				}
			}
		}
	}
}
