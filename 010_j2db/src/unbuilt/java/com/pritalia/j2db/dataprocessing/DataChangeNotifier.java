package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.util.Debug;

import java.util.Iterator;
import java.util.Set;

/**
 * Class to notify client about data changes
 * 
 *
 */
class DataChangeNotifier implements Runnable
{
	/**
	 * Exclude the originator client (the one who committed the data change)
	 */
	private final String clientId;
	private final ISQLStatement statement;
	private final Object[] values;
	final SQLEngine engine;

	DataChangeNotifier(SQLEngine engine, String clientId, ISQLStatement statement, Object[] changedValues)
	{
		super();
		this.engine = engine;
		this.clientId = clientId;
		this.statement = statement;
		values = changedValues;
	}

	public void run()
	{
		IDataSet pks = statement.getPKs();
		if (pks == null || pks.getRowCount() == 0) return;

		String serverName = statement.getServerName();
		String tableName = statement.getTableName();
		Set< ? > clientIds = SQLEngine.getClientIdsForNotify(engine, serverName, tableName);
		if (clientIds == null) return;

		// for a single-row update from a non-local client, replace large binary values by a blob marker
		if (statement.getAction() == 2 && pks.getRowCount() == 1 && !SQLEngine.LOCALSERVER_CLIENT_ID.equals(clientId) && values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] instanceof byte[] && ((byte[])values[i]).length > 16)
				{
					values[i] = ValueFactory.createBlobMarkerValue();
				}
			}
		}

		Iterator< ? > it = clientIds.iterator();
		while (it.hasNext())
		{
			try
			{
				String notifyClientId = (String)it.next();
				IClient notifyClient = engine.getClient(notifyClientId);
				if (!notifyClientId.equals(clientId) && notifyClient != null)
				{
					// TableFlushValue is a dummy PK value, used to flush the complete table for a client
					if (pks.getRow(0)[0] instanceof ValueFactory.TableFlushValue)
					{
						notifyClient.flushCachedDatabaseData(FoundSetManager.createDBTableDataSource(serverName, tableName));
					}
					else
					{
						notifyClient.notifyDataChange(serverName, tableName, pks, statement.getAction(), values);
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
