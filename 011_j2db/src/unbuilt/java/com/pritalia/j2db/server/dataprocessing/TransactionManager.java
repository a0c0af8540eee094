/*
 * Tracks open database transactions by a generated id and by client, so later calls can reach the
 * transaction's connection and a departing client's transactions can all be ended. begin registers
 * a TransactionInfo in both maps. getDataSource looks it up, marks it accessed and fetches the
 * server's transaction connection. end removes it from both maps and then tells the server to
 * finish it with the given action type. releaseClient does the same for every transaction of one
 * client. Both maps are guarded by the lock on transactionsById, and server calls are made outside
 * that lock.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.columninfo.DatabaseServer;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transactional support for sql datainstances.
 *
 */
public class TransactionManager
{
	/**
	 * Server names are resolved anew on each call, so a server that disappears after begin makes
	 * later calls fail with code 213.
	 */
	private final IServerManagerInternal serverManager;
	// uuid->id
	private final HashMap<String, TransactionInfo> transactionsById;
	// client id -> ids
	private final HashMap<String, HashSet<TransactionInfo>> transactionsByClient;

	public TransactionManager(IServerManagerInternal serverManager)
	{
		transactionsById = new HashMap<String, TransactionInfo>();
		transactionsByClient = new HashMap<String, HashSet<TransactionInfo>>();
		this.serverManager = serverManager;
	}

	/**
	 * Start a new transaction
	 * @param clientId
	 * @param serverName
	 * @return
	 * @throws RepositoryException
	 */
	TransactionInfo begin(String clientId, String serverName) throws RepositoryException
	{
		// The server must exist before any id is drawn; otherwise error 213 carries the requested
		// name.
		DatabaseServer server = (DatabaseServer)serverManager.getServer(serverName);
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { serverName });
		}

		TransactionInfo transactionInfo = null;

		String uuid = null;
		synchronized (transactionsById)
		{
			// Draws random ids until one is absent from the map; the insert happens in a later
			// synchronized block, not in this one.
			do
			{
				uuid = UUID.randomUUID().toString();
			}
			while (transactionsById.containsKey(uuid));
		}


		// The info takes the server's timeout, and both of its time values start at the same
		// current moment.
		int transactionTimeout = server.getTransactionTimeout();
		long now = System.currentTimeMillis();
		transactionInfo = new TransactionInfo(uuid, clientId, serverName, transactionTimeout, now, now);

		synchronized (transactionsById)
		{
			transactionsById.put(uuid, transactionInfo);

			// A client's set is created with its first transaction, so every client key maps to a
			// non-empty set.
			HashSet<TransactionInfo> items = transactionsByClient.get(clientId);
			if (items == null)
			{
				items = new HashSet<TransactionInfo>();
				transactionsByClient.put(clientId, items);
			}
			items.add(transactionInfo);
		}
		return transactionInfo;
	}

	/**
	 * Get a wrapped datasource that can handle calls within a transaction.
	 * @param transactionId
	 * @return
	 * @throws RepositoryException
	 */
	TransactionConnection getDataSource(String transactionId) throws RepositoryException, SQLException
	{
		TransactionInfo transactionInfo = null;
		synchronized (transactionsById)
		{
			transactionInfo = transactionsById.get(transactionId);
		}
		// An unknown id is logged together with the whole id map, and the caller receives an
		// SQLException, not a RepositoryException.
		if (transactionInfo == null)
		{
			Debug.error(new StringBuilder().append(com.pritalia.j2db.server.dataprocessing.TransactionManager.strings[0]).append(transactionId).append(
				com.pritalia.j2db.server.dataprocessing.TransactionManager.strings[2]).append(transactionsById).toString());
			throw new SQLException(
				Messages.getString(com.pritalia.j2db.server.dataprocessing.TransactionManager.strings[1]) + transactionId);
		}

		DatabaseServer server = (DatabaseServer)serverManager.getServer(transactionInfo.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { transactionInfo.getServerName() });
		}

		// Each successful lookup records the access on the shared info before the connection is
		// fetched.
		transactionInfo.setAccessedToNow();

		// The connection is keyed by the info's transaction id, the same key that end and
		// releaseClient pass to the server.
		return server.getTransactionConnection(transactionInfo.getTransactionId());
	}

	/**
	 * End this transaction
	 * @param transactionId
	 * @param actionType
	 * @throws RepositoryException
	 */
	@SuppressWarnings("unchecked")
	void end(String transactionId, int actionType) throws RepositoryException, SQLException
	{
		TransactionInfo transactionInfo = null;
		synchronized (transactionsById)
		{
			// The entry is removed before the server is contacted, so the id is gone even if the
			// server is missing or ending fails, and a repeated end throws code 215.
			transactionInfo = transactionsById.remove(transactionId);
			if (transactionInfo == null)
			{
				throw new RepositoryException(215, new Object[] { transactionId });
			}

			HashSet<TransactionInfo> items = transactionsByClient.get(transactionInfo.getClientId());
			if (items != null)
			{
				items.remove(transactionInfo);
				// Dropping empty sets keeps the client map limited to clients that still have open
				// transactions.
				if (items.size() == 0)
				{
					transactionsByClient.remove(transactionInfo.getClientId());
				}
			}
		}


		DatabaseServer server = (DatabaseServer)serverManager.getServer(transactionInfo.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { transactionInfo.getServerName() });
		}

		// actionType is passed to the server unchanged.
		server.endTransaction(transactionInfo.getTransactionId(), actionType);
	}



	/**
	 * Cleanup all transactions from that client id.
	 * @param clientId
	 */
	@SuppressWarnings("unchecked")
	void releaseClient(String clientId)
	{
		HashSet<TransactionInfo> clientTransactions = null;
		synchronized (transactionsById)
		{
			// Both maps are cleared under the lock first; the slower server calls then run on the
			// detached set without holding it.
			clientTransactions = transactionsByClient.remove(clientId);
			if (clientTransactions != null)
			{
				for (TransactionInfo info : clientTransactions)
				{
					transactionsById.remove(info.getUuid());
				}
			}
		}

		if (clientTransactions != null)
		{
			for (TransactionInfo info : clientTransactions)
			{
				try
				{
					DatabaseServer server = (DatabaseServer)serverManager.getServer(info.getServerName());
					if (server == null)
					{
						throw new RepositoryException(213, new Object[] { info.getServerName() });
					}

					// Each transaction is ended with action type 1. Any failure, including a
					// missing server, is logged per transaction, so the remaining transactions are
					// still ended.
					server.endTransaction(info.getTransactionId(), 1);
				}
				catch (Throwable t)
				{
					Debug.error(t);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	Map<String, TransactionInfo> getTransactions()
	{
		synchronized (transactionsById)
		{
			// The caller gets a shallow copy to iterate without the lock, but the TransactionInfo
			// objects are the same shared instances.
			return (Map<String, TransactionInfo>)transactionsById.clone();
		}
	}

	@SuppressWarnings("unchecked")
	Set<TransactionInfo> getClientTransactions(String clientId)
	{
		synchronized (transactionsById)
		{
			HashSet<TransactionInfo> list = transactionsByClient.get(clientId);
			// An unknown client gets a new empty set rather than null; a known client gets a copy
			// of its set, so later changes do not reach the caller.
			if (list == null) list = new HashSet<TransactionInfo>();//return empty set
			else list = (HashSet<TransactionInfo>)list.clone();
			return list;
		}
	}


	private static final String[] strings;
	/**
	 * Each character is XORed with a mask picked by its position modulo 5 from five fixed
	 * characters, and the result is interned.
	 */
	static
	{
		// decodes the obfuscated string table
		String[] array = new String[] { "", "", "" };
		for (int index = 0; index < array.length; index++)
		{
			char[] dataChars = array[index].toCharArray();
			for (int i = 0; i < dataChars.length; i++)
			{
				char mask;
				switch (i % 5)
				{
					case 0 :
						mask = 'B';
						break;
					case 1 :
						mask = '\u007f';
						break;
					case 2 :
						mask = 'w';
						break;
					case 3 :
						mask = 'U';
						break;
					default :
						mask = 'M';
						break;
				}
				dataChars[i] = (char)(dataChars[i] ^ mask);
			}
			array[index] = new String(dataChars).intern();
		}

		strings = array;
	}
}
