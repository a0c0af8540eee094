/*
 * Tracks open database transactions for clients, handing each a random UUID that callers use to
 * get connections and to end the transaction. Two maps index the same TransactionInfo objects, by
 * UUID and by client id; both are read and changed only while holding the transactionsByUuid lock,
 * and every add or remove touches both so they stay in step. Calls to the database server happen
 * outside the lock, so a slow server does not block other clients. A transaction is begun, used
 * through getConnection any number of times, then ended singly or together with all of a client's
 * transactions.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.datasource.ConnectionEvent;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.persistence.DatabaseServer;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionManager
{
	private static final String[] STRINGS = decodeStrings("", 34, new int[] { 70, 38, 11, 100, 67, 57, 112 }, 125, 3);

	/**
	 * Guards both maps: every access to either one synchronizes on this map.
	 */
	private final HashMap<String, TransactionInfo> transactionsByUuid = new HashMap<String, TransactionInfo>();
	/**
	 * Each client's set is removed as soon as it becomes empty, so a present key always has at
	 * least one transaction.
	 */
	private final HashMap<String, HashSet<TransactionInfo>> transactionsByClient = new HashMap<String, HashSet<TransactionInfo>>();
	private final IServerManagerInternal serverManager;

	public TransactionManager(IServerManagerInternal serverManager)
	{
		this.serverManager = serverManager;
	}

	// the string table is stored as xor-encoded segments, each following segment prefixed by its length
	private static String[] decodeStrings(String data, int firstLength, int[] keys, int seed, int count)
	{
		String[] result = new String[count];
		int index = 0;
		int start = 0;
		int segmentLength = firstLength;
		while (true)
		{
			char[] chars = data.substring(start, start + segmentLength).toCharArray();
			int pos = 0;
			do
			{
				chars[pos] = (char)(chars[pos] ^ (seed ^ keys[pos % 7]));
				pos++;
			}
			while (pos < chars.length);
			result[index++] = new String(chars).intern();
			start += segmentLength;
			if (start >= data.length()) return result;
			segmentLength = data.charAt(start);
			start++;
		}
	}

	TransactionInfo beginTransaction(String clientId, String serverName) throws RepositoryException
	{
		// The server is checked before any UUID is made or transaction begun, so an unknown name,
		// error 213, leaves no trace.
		DatabaseServer ds = (DatabaseServer)serverManager.getServer(serverName);
		if (ds == null)
		{
			throw new RepositoryException(213, new Object[] { serverName });
		}

		String uuid;
		synchronized (transactionsByUuid)
		{
			// Random UUIDs are drawn until one is not already a key in the map.
			do
			{
				uuid = UUID.randomUUID().toString();
			}
			while (transactionsByUuid.containsKey(uuid));
		}

		// Begun outside the lock; the returned id is what the database server later uses to find
		// the transaction.
		int id = ds.beginTransaction();
		long ts = System.currentTimeMillis();
		// Created and last-accessed times both start at the same timestamp.
		TransactionInfo info = new TransactionInfo(uuid, clientId, serverName, id, ts, ts);
		synchronized (transactionsByUuid)
		{
			transactionsByUuid.put(uuid, info);

			HashSet<TransactionInfo> clientTransactions = transactionsByClient.get(clientId);
			if (clientTransactions == null)
			{
				clientTransactions = new HashSet<TransactionInfo>();
				transactionsByClient.put(clientId, clientTransactions);
			}
			clientTransactions.add(info);
		}

		return info;
	}

	ConnectionEvent getConnection(String id, String servername) throws RepositoryException, SQLException
	{
		TransactionInfo transactionInfo;
		synchronized (transactionsByUuid)
		{
			transactionInfo = transactionsByUuid.get(id);
		}
		if (transactionInfo == null)
		{
			Debug.error(STRINGS[0] + id + STRINGS[1] + transactionsByUuid);
			throw new SQLException(Messages.getString(STRINGS[2]) + id);
		}
		DatabaseServer ds = (DatabaseServer)serverManager.getServer(transactionInfo.getServerName());
		if (ds == null)
		{
			throw new RepositoryException(213, new Object[] { transactionInfo.getServerName() });
		}
		// Each connection request refreshes the last-accessed time of the transaction.
		transactionInfo.setAccessedToNow();
		return ds.getConnection(transactionInfo.getTransactionId(), servername);
	}

	void endTransaction(String id, int status) throws RepositoryException, SQLException
	{
		TransactionInfo info;
		synchronized (transactionsByUuid)
		{
			// The entry is removed from both maps before the server is contacted, so an unknown id
			// gives error 215, and if the server is then missing, error 213, the transaction is
			// already gone from this manager.
			info = transactionsByUuid.remove(id);
			if (info == null)
			{
				throw new RepositoryException(215, new Object[] { id });
			}
			Set<TransactionInfo> clientTransactions = transactionsByClient.get(info.getClientId());
			if (clientTransactions != null)
			{
				clientTransactions.remove(info);
				if (clientTransactions.size() == 0)
				{
					transactionsByClient.remove(info.getClientId());
				}
			}
		}
		DatabaseServer server = (DatabaseServer)serverManager.getServer(info.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { info.getServerName() });
		}
		server.endTransaction(info.getTransactionId(), status);
	}

	void endClientTransactions(String clientId)
	{
		Set<TransactionInfo> clientTransactions;
		synchronized (transactionsByUuid)
		{
			// All of the client's transactions are unlinked in one locked step, then ended
			// afterwards without holding the lock.
			clientTransactions = transactionsByClient.remove(clientId);
			if (clientTransactions != null)
			{
				for (TransactionInfo ti : clientTransactions)
				{
					transactionsByUuid.remove(ti.getUuid());
				}
			}
		}

		if (clientTransactions != null)
		{
			for (TransactionInfo ti : clientTransactions)
			{
				// Each failure is only logged, so one failing server does not stop the rest of the
				// client's transactions from being ended.
				try
				{
					DatabaseServer ds = (DatabaseServer)serverManager.getServer(ti.getServerName());
					if (ds == null)
					{
						throw new RepositoryException(213, new Object[] { ti.getServerName() });
					}
					ds.endTransaction(ti.getTransactionId(), 1);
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
			// A shallow copy, so callers can iterate it without the lock while the live map keeps
			// changing.
			Map<String, TransactionInfo> copy = (Map<String, TransactionInfo>)transactionsByUuid.clone();
			return copy;
		}
	}

	// may return empty set, does not return null.
	Set<TransactionInfo> getClientTransactions(String clientId)
	{
		synchronized (transactionsByUuid)
		{
			HashSet<TransactionInfo> set = transactionsByClient.get(clientId);
			// Returns a copy for the same reason, or a fresh empty set when the client has none.
			return set == null ? new HashSet<TransactionInfo>() : (Set<TransactionInfo>)set.clone();
		}
	}
}
