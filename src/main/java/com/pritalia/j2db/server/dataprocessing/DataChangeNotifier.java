/*
 * Runs as a task that tells the other clients using a table that rows in it were changed. It reads
 * the changed primary keys from the statement and the set of client ids using the table from the
 * owning DataServerImpl. Each of those clients, except the one that made the change, is then told
 * either to flush its cached table data or to process the change.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.dataprocessing.IDataSet;
import com.pritalia.j2db.dataprocessing.ISQLStatement;
import com.pritalia.j2db.dataprocessing.ValueFactory;
import com.pritalia.j2db.dataprocessing.ValueFactory.TableFlushValue;
import com.pritalia.j2db.util.DataSourceUtils;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.IDelegate;

import java.util.Iterator;
import java.util.Set;

/**
 * Notifies the clients registered for a table of a data change made by another client.
 */
class DataChangeNotifier implements Runnable
{
	private static final String[] STRINGS = { decode(""), decode("") };

	private final ISQLStatement statement;
	private final Object[] values;
	private final String clientId;

	/**
	 * The owner supplies both the table-to-clients lookup and the client manager used to reach
	 * each client.
	 */
	final DataServerImpl owner;

	DataChangeNotifier(DataServerImpl owner, String clientId, ISQLStatement statement, Object[] values)
	{
		super();
		this.owner = owner;
		this.clientId = clientId;
		this.statement = statement;
		this.values = values;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		IDataSet pks = statement.getPKs();
		// Nothing is sent when the statement carries no changed primary keys.
		if (pks == null || pks.getRowCount() == 0) return;

		Set dbtase = DataServerImpl.clientsUsingTable(owner, statement.getServerName(), statement.getTableName());
		if (dbtase == null || DataServerImpl.clientManagerOf(owner) == null) return;

		// Only for action 2 with exactly one row, sent by a client other than the local server:
		// byte arrays longer than 16 bytes are replaced by a marker in the values array, which is
		// changed in place. For example, a 20-byte array becomes the marker and a 16-byte array is
		// kept.
		if (statement.getAction() == 2 && pks.getRowCount() == 1 && !DataServerImpl.LOCALSERVER_CLIENT_ID.equals(clientId) && values != null)
		{
			// replace larger blobs by a marker value
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] instanceof byte[] && ((byte[])values[i]).length > 16) values[i] = ValueFactory.createBlobMarkerValue();
			}
		}

		Object[] primarykeys = pks.getRow(0);

		// An empty first row is only logged as a warning, and no client is told.
		if (primarykeys == null || primarykeys.length == 0)
		{
			Debug.warn(STRINGS[1] + pks.toString() + STRINGS[0] + statement.toString());
			return;
		}
		Iterator iterator = dbtase.iterator();
		while (iterator.hasNext())
		{
			try
			{
				String changedclient = (String)iterator.next();

				ClientProxy client = DataServerImpl.clientManagerOf(owner).getClientProxy(changedclient);
				if (client != null)
				{
					// The client that made the change is skipped.
					if (!changedclient.equals(clientId))
					{
						Object[] pkvalues = pks.getRow(0);
						// A TableFlushValue in the first key column means that client flushes all
						// cached data of the table instead of receiving row keys.
						if (pkvalues != null && pkvalues.length > 0 && pkvalues[0] instanceof TableFlushValue)
						{
							client.flushCachedDatabaseData(DataSourceUtils.createDBTableDataSource(statement.getServerName(), statement.getTableName()));
							continue;
						}

						// A delegating data set is unwrapped once and then replaces pks for the
						// remaining clients as well.
						if (pks instanceof IDelegate)
						{
							Object del = ((IDelegate)pks).getDelegate();
							if (del instanceof IDataSet) pks = (IDataSet)del;
						}
						client.notifyDataChange(statement.getServerName(), statement.getTableName(), pks, statement.getAction(), values);
					}
				}
			}
			catch (Exception e1)
			{
				Debug.error(e1);
			}
		}
	}

	/**
	 * Decodes a string constant.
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
					key = 98;
					break;
				case 1 :
					key = 102;
					break;
				case 2 :
					key = 18;
					break;
				case 3 :
					key = 114;
					break;
				default :
					key = 49;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
