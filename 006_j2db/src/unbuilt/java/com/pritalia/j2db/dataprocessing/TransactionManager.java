package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.util.Debug;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public class TransactionManager
{
	private final IDataServer dataServer;
	private final String serverName;

	private WeakHashMap<RecordContext, TransactionManager> transactionsByRecord = new WeakHashMap<RecordContext, TransactionManager>();
	private Map<String, String> transactionIds = new HashMap<String, String>();

	TransactionManager(IDataServer dataServer, String serverName)
	{
		this.dataServer = dataServer;
		this.serverName = serverName;
	}

	/**
	 * End all transactions for this server and, when asked, collect the datasources of the tracked records.
	 * @return the collection of datasources (table) of the tracked records, or an empty list
	 */
	Collection<String> collectDataSources(boolean clearRecords)
	{
		if (transactionIds != null)
		{
			String[] transactionIdsArray = new String[transactionIds.size()];
			transactionIds.values().toArray(transactionIdsArray);
			try
			{
				// end the transactions of this manager
				dataServer.endTransactions(serverName, transactionIdsArray, false);
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
		}

		if (clearRecords && !transactionsByRecord.isEmpty())
		{
			Collection<String> dataSources = new HashSet<String>();
			try
			{
				// get a list of all the sources (tables) of these records
				for (RecordContext record : transactionsByRecord.keySet())
				{
					record.reset();
					dataSources.add(record.getManager().getOwner().getDataSource(record.getManager().getSheet().getTableName()));
					if (FoundSet.loopFlag != 0) break;
				}
				transactionsByRecord = null;
				return dataSources;
			}
			catch (Exception e)
			{
				Debug.error(e);
			}
			return dataSources;
		}

		return Collections.emptyList();
	}

	/**
	 * End all transactions for this server.
	 * @return the datasources of the tracked records when ending the transactions failed, otherwise null
	 */
	Collection<String> endAllTransactions()
	{
		String[] transactionIdsArray = new String[transactionIds.size()];
		transactionIds.values().toArray(transactionIdsArray);
		try
		{
			// end the transactions of this manager
			dataServer.endTransactions(serverName, transactionIdsArray, true);
			transactionsByRecord = null;
		}
		catch (Exception e)
		{
			Debug.error(e);
		}

		if (transactionsByRecord != null)
		{
			transactionIds = new HashMap<String, String>();
			return collectDataSources(true);
		}
		else
		{
			return null;
		}
	}

	String startTransactionFor(String dataSource, RecordContext record) throws RepositoryException
	{
		// remember the record for this manager
		if (!transactionsByRecord.containsKey(record)) transactionsByRecord.put(record, this);
		return getTransactionId(dataSource);
	}

	/**
	 * Start a transaction or return a transaction id for an already started transaction
	 */
	public synchronized String getTransactionId(String datasource) throws RepositoryException
	{
		try
		{
			String transaction_id = transactionIds.get(datasource);
			if (transaction_id == null)
			{
				transaction_id = dataServer.startTransaction(serverName, datasource);
				transactionIds.put(datasource, transaction_id);
			}
			return transaction_id;
		}
		catch (RemoteException ex)
		{
			throw new RepositoryException(ex);
		}
	}

}
