/*
 * Runnable that tells other clients about rows changed by one statement. It takes the affected
 * keys from the statement, gets the client ids registered for its server and table from the
 * coordinator, and for each of those clients that has a proxy, except clientId itself, either
 * flushes that client's cached table data or sends it the keys, the action code and the values.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IDelegate;

import java.util.Set;

class DataChangeNotifier implements Runnable
{
	private final String clientId;
	private final ISQLStatement statement;
	private final Object[] values;

	final ClientDataCoordinator manager;

	DataChangeNotifier(ClientDataCoordinator manager, String clientId, ISQLStatement statement, Object[] values)
	{
		this.manager = manager;
		this.clientId = clientId;
		this.statement = statement;
		this.values = values;
	}

	public void run()
	{
		//tell the clients
		IDataSet pks = statement.getPKs();
		if (pks != null && pks.getRowCount() != 0) // if there are no affected pk's we don't
		// need to send it
		{
			String serverName = statement.getServerName();
			String tableName = statement.getTableName();
			Set<String> clientIds = ClientDataCoordinator.getClientIds(manager, serverName, tableName);

			if (clientIds == null)
			{
				return;
			}

			//null blob values
			if (statement.getAction() == 2 && pks.getRowCount() == 1 && !ClientDataCoordinator.LOCALSERVER_CLIENT_ID.equals(clientId) &&
				values != null)
			{
				// For action code 2 on a single row from a non-local client, byte arrays longer
				// than 16 bytes are replaced in place by blob markers: a 20-byte value is sent as
				// a marker, while a 10-byte value is sent unchanged.
				for (int i = 0; i < values.length; i++)
				{
					if (values[i] instanceof byte[])
					{
						if (((byte[])values[i]).length > 16)
						{
							values[i] = ValueFactory.createBlobMarkerValue();
						}
					}
				}
			}
			for (String id : clientIds)
			{
				try
				{
					ClientProxy proxy = ClientDataCoordinator.getClientProxyRegistry(manager).getProxy(id);
					if (proxy != null && !id.equals(clientId))
					{
						// A table-flush value as the first column of the first key row makes the
						// client drop its cached data for the whole table, and it gets no key
						// notification.
						if (pks.getRow(0)[0] instanceof ValueFactory.TableFlushValue)
						{
							// just flush the table, no need to notify. row not found might be shown.
							proxy.flushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(serverName, tableName));
							continue;
						}
						if (pks instanceof IDelegate)
						{
							// pks is reassigned here, so this client and every later one in the
							// loop get the unwrapped data set.
							Object orig = ((IDelegate)pks).getDelegate();
							if (orig instanceof IDataSet) pks = (IDataSet)orig;
						}
						proxy.notifyDataChange(serverName, tableName, pks, statement.getAction(), values);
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
