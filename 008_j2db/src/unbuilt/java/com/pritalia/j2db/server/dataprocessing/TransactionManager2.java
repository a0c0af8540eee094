/*
 * Keeps an in-memory index of open transactions by transaction uuid and by client id, both guarded
 * by the lock on transactionsByUuid. beginTransaction registers a new transaction, getConnection
 * looks one up and marks it accessed, endTransaction removes it and ends it on its database
 * server, and rollbackClientTransactions removes all of a client's transactions and ends each with
 * mode 1. Map changes happen under the lock, while calls to database servers are made after it is
 * released. The getters return copies so callers cannot change the index.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.connection.DatabaseServer;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages all running, active transactions.
 */
@SuppressWarnings("nls")
public class TransactionManager2
{
	private final IServerManagerInternal serverManager;
	/**
	 * Each transaction here is also in its client's set in transactionsByClient; both maps change
	 * together under this map's lock.
	 */
	private final HashMap<String, TransactionInfo> transactionsByUuid = new HashMap<String, TransactionInfo>();
	/**
	 * A client key exists only while its set is non-empty, since emptied sets are removed.
	 */
	private final HashMap<String, HashSet<TransactionInfo>> transactionsByClient = new HashMap<String, HashSet<TransactionInfo>>();

	/**
	 * Read only by getConnection to build its error messages.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = { "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// strings are stored xor-masked with a five character key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// With i % 5 choosing the mask, characters 0, 5 and 10 all use mask 42.
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 42;
					break;
				case 1 :
					mask = 12;
					break;
				case 2 :
					mask = 88;
					break;
				case 3 :
					mask = 87;
					break;
				default :
					mask = 83;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public TransactionManager2(IServerManagerInternal sm)
	{
		serverManager = sm;
	}

	TransactionInfo beginTransaction(String clientUUID, String serverName) throws RepositoryException
	{
		// An unknown server throws RepositoryException 213 with the server name before anything is
		// registered.
		DatabaseServer server = (DatabaseServer)serverManager.getServer(serverName);
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { serverName });
		}

		String transactionUuid;
		synchronized (transactionsByUuid)
		{
			// Retries until the generated uuid is not already a key, so a new transaction never
			// replaces an existing one.
			do
			{
				transactionUuid = UUID.randomUUID().toString();
			}
			while (transactionsByUuid.containsKey(transactionUuid));
		}

		int connectionTimeout = server.getConnectionTimeout();
		long now = System.currentTimeMillis();

		// Creation and last access both start at the same time value.
		TransactionInfo trans = new TransactionInfo(transactionUuid, clientUUID, serverName, connectionTimeout, now, now);
		synchronized (transactionsByUuid)
		{
			transactionsByUuid.put(transactionUuid, trans);
			HashSet<TransactionInfo> clientTransactions = transactionsByClient.get(clientUUID);
			// The first transaction of a client creates its set.
			if (clientTransactions == null)
			{
				clientTransactions = new HashSet<TransactionInfo>();
				transactionsByClient.put(clientUUID, clientTransactions);
			}
			clientTransactions.add(trans);
		}

		return trans;
	}

	TransactionConnection getConnection(String transactionId) throws RepositoryException, SQLException
	{
		TransactionInfo transInfo = null;
		synchronized (transactionsByUuid)
		{
			transInfo = transactionsByUuid.get(transactionId);
		}

		// An unknown id logs the current transaction map and throws an SQLException carrying the
		// id.
		if (transInfo == null)
		{
			Debug.error(new StringBuilder(strings[1]).append(transactionId).append(strings[0]).append(transactionsByUuid).toString());
			throw new SQLException(new StringBuilder(String.valueOf(Messages.getString(strings[2]))).append(transactionId).toString());
		}

		DatabaseServer server = (DatabaseServer)serverManager.getServer(transInfo.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { transInfo.getServerName() });
		}

		// The access time is updated before the connection is fetched, even if that fetch then
		// fails.
		transInfo.setAccessedToNow();

		return server.getTransactionConnection(transInfo.getTransactionId());
	}

	/**
	 * Transaction was ended. Remove it from local cache and remote server.
	 */
	void endTransaction(String transactionUuid, int commitMode) throws RepositoryException, SQLException
	{
		TransactionInfo com = null;
		synchronized (transactionsByUuid)
		{
			// Removal happens first, so a second end for the same uuid throws RepositoryException
			// 215.
			com = transactionsByUuid.remove(transactionUuid);
			if (com == null)
			{
				throw new RepositoryException(215, new Object[] { transactionUuid });
			}

			Set<TransactionInfo> clientTransactions = transactionsByClient.get(com.getClientId());
			if (clientTransactions != null)
			{
				clientTransactions.remove(com);
				if (clientTransactions.size() == 0)
				{
					transactionsByClient.remove(com.getClientId());
				}
			}
		}

		// If the server is missing now, the transaction is already gone from both maps when 213 is
		// thrown.
		DatabaseServer server = (DatabaseServer)serverManager.getServer(com.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { com.getServerName() });
		}
		server.endTransaction(com.getTransactionId(), commitMode);
	}

	/**
	 * Forgets all transactions of the client and ends each of them on its server with mode 1.
	 */
	void rollbackClientTransactions(String clientUUID)
	{
		Set<TransactionInfo> clientTransactions = null;
		synchronized (transactionsByUuid)
		{
			// The client set and its uuid entries are removed together, so the two maps stay
			// consistent.
			clientTransactions = transactionsByClient.remove(clientUUID);
			if (clientTransactions != null)
			{
				for (TransactionInfo transaction : clientTransactions)
				{
					transactionsByUuid.remove(transaction.getUuid());
				}
			}
		}
		if (clientTransactions != null)
		{
			// Each server call is made outside the lock; a failure, including an unknown server,
			// is logged and the loop goes on to the next transaction.
			for (TransactionInfo trans : clientTransactions)
			{
				try
				{
					DatabaseServer server = (DatabaseServer)serverManager.getServer(trans.getServerName());
					if (server == null)
					{
						throw new RepositoryException(213, new Object[] { trans.getServerName() });
					}
					server.endTransaction(trans.getTransactionId(), 1);
				}
				catch (Throwable e)
				{
					Debug.error(e);
				}
			}
		}
	}

	Map<String, TransactionInfo> getTransactions()
	{
		synchronized (transactionsByUuid)
		{
			// The clone is shallow: the map is new but the TransactionInfo objects are the same
			// ones held here.
			return (Map<String, TransactionInfo>)transactionsByUuid.clone();
		}
	}

	Set<TransactionInfo> getClientTransactions(String clientUUID)
	{
		synchronized (transactionsByUuid)
		{
			Set<TransactionInfo> clientTransactions = transactionsByClient.get(clientUUID);
			// An unknown client gets a new empty set rather than null, and a known client gets a
			// copy of its set.
			if (clientTransactions == null) clientTransactions = new HashSet<TransactionInfo>();
			else
			{
				clientTransactions = (Set<TransactionInfo>)((HashSet<TransactionInfo>)clientTransactions).clone();
			}
			return clientTransactions;
		}
	}
}
