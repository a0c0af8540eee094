/*
 * Pushes a table data change made by one client to every other client interested in that table,
 * run as a Runnable. It reads the changed primary keys from the statement and stops early when
 * there are none or when no clients are registered for the server and table. For single-row
 * changes of action 2 from a source other than the local server, it replaces large byte arrays
 * with blob markers before sending. Each other client then either flushes its cached table data or
 * receives the change with the primary key data set.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IDelegate;

import java.util.Iterator;
import java.util.Set;

/**
 * Notifies all interested clients of a table data change.
 * 
 */
class DataChangeNotifier implements Runnable
{
	private final ISQLStatement statement;
	private final Object[] values;
	private final String sourceClientId;
	final SQLEngine engine;

	DataChangeNotifier(SQLEngine engine, String clientId3, ISQLStatement statement, Object[] values)
	{
		this.engine = engine;
		this.sourceClientId = clientId3;
		this.statement = statement;
		this.values = values;
	}

	public void run()
	{
		IDataSet pkDataSet = statement.getPKs();
		// With no primary keys there is nothing a client could match, so nothing is sent.
		if (pkDataSet == null || pkDataSet.getRowCount() == 0) return;

		String statement_server_name = statement.getServerName();
		String statement_table_name = statement.getTableName();

		Set<String> clients = engine.getInterestedClients(statement_server_name, statement_table_name);
		if (clients == null) return;

		// The values array is changed in place, so the caller's array also holds the markers. For
		// example, a 20-byte array is replaced and a 16-byte one is kept.
		if (statement.getAction() == 2 && pkDataSet.getRowCount() == 1 && !SQLEngine.LOCALSERVER_CLIENT_ID.equals(sourceClientId) && values != null)
		{
			// check for blobs in the values;
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] instanceof byte[] && ((byte[])values[i]).length > 16)
				{
					values[i] = ValueFactory.createBlobMarkerValue();
				}
			}
		}

		Iterator<String> it = clients.iterator();
		while (it.hasNext())
		{
			// Each client has its own try block, so an error for one client is logged and the loop
			// continues with the rest.
			try
			{
				String client_uid = it.next();
				ClientProxy client = engine.getClient(client_uid);
				// The client that made the change is skipped, and so are ids with no live proxy.
				if (!client_uid.equals(sourceClientId) && client != null)
				{
					// Only the first cell of the first row is checked to choose a whole-table
					// flush over a row notification.
					if (pkDataSet.getRow(0)[0] instanceof ValueFactory.TableFlushValue)
					{
						client.flushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(statement_server_name, statement_table_name));
					}
					else
					{
						// The unwrapped data set replaces the local variable, so later clients in
						// the loop receive it directly.
						if (pkDataSet instanceof IDelegate)
						{
							Object o = ((IDelegate)pkDataSet).getDelegate();
							if (o instanceof IDataSet) pkDataSet = (IDataSet)o;
						}
						client.notifyDataChange(statement_server_name, statement_table_name, pkDataSet, statement.getAction(), values);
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
