/*
 * Tracks open database transactions, each under a freshly generated UUID and also grouped by
 * client id. beginTransaction obtains a transaction number from the named server and records the
 * info in both maps. getTransactionDataSource and endTransaction look it up by UUID and forward to
 * the server. cleanUpClient ends everything a client still holds. Both maps are guarded by the
 * transactionsByUuid monitor, while calls to the servers run outside it.
 */
package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.Messages;
import com.pritalia.j2db.datasource.TransactionConnection;
import com.pritalia.j2db.persistence.IServerManagerInternal;
import com.pritalia.j2db.persistence.RepositoryException;
import com.pritalia.j2db.server.shared.TransactionInfo;
import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;
import com.pritalia.j2db.util.UUID;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionManager2
{
	private final IServerManagerInternal serverManager;
	/**
	 * The UUID handed to the client maps to its transaction info; this map and
	 * transactionsByClient change together under this map's monitor.
	 */
	private final HashMap<String, TransactionInfo> transactionsByUuid = new HashMap<String, TransactionInfo>();
	/**
	 * A client's set is removed once it empties, so a missing entry means the client has no open
	 * transactions.
	 */
	private final HashMap<String, HashSet<TransactionInfo>> transactionsByClient = new HashMap<String, HashSet<TransactionInfo>>();

	private static final String[] STRINGS = { decode(""), decode(""), decode("") };

	public TransactionManager2(IServerManagerInternal serverManager)
	{
		this.serverManager = serverManager;
	}

	// xor decoding of the stored texts
	private static String decode(String encoded)
	{
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 62;
					break;
				case 1 :
					key = 63;
					break;
				case 2 :
					key = 21;
					break;
				case 3 :
					key = 68;
					break;
				default :
					key = 66;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	TransactionInfo beginTransaction(String clientId, String serverName) throws RepositoryException
	{
		final DatabaseServer server = (DatabaseServer) serverManager.getServer(serverName);
		// An unknown server name fails with code 213 before anything is registered.
		if (server == null) throw new RepositoryException(213, new Object[] { serverName });
		String uuid;
		synchronized (transactionsByUuid)
		{
			// A new UUID is drawn until it does not clash with an open transaction.
			do
			{
				uuid = UUID.randomUUID().toString();
			}
			while (transactionsByUuid.containsKey(uuid));
		}
		// The server's own transaction number is what later server calls use; the UUID is only the
		// key callers pass in.
		int transactionNumber = server.nextTransactionId();
		long now = System.currentTimeMillis();
		// The creation and last-accessed times both start at now.
		TransactionInfo info = new TransactionInfo(uuid, clientId, serverName, transactionNumber, now, now);
		synchronized (transactionsByUuid)
		{
			transactionsByUuid.put(uuid, info);
			HashSet<TransactionInfo> infoSet = transactionsByClient.get(clientId);
			if (infoSet == null)
			{
				infoSet = new HashSet<TransactionInfo>();
				transactionsByClient.put(clientId, infoSet);
			}
			infoSet.add(info);
		}
		return info;
	}

	TransactionConnection getTransactionDataSource(String transactionId) throws RepositoryException, SQLException
	{
		final TransactionInfo info;
		synchronized (transactionsByUuid)
		{
			info = transactionsByUuid.get(transactionId);
		}
		if (info == null)
		{
			// An unknown id is logged together with the current transaction map, then reported to
			// the caller as an SQLException.
			Debug.error(STRINGS[1] + transactionId + STRINGS[2] + transactionsByUuid);
			throw new SQLException(Messages.getString(STRINGS[0]) + transactionId);
		}
		final DatabaseServer server = (DatabaseServer) serverManager.getServer(info.getServerName());
		if (server == null) throw new RepositoryException(213, new Object[] { info.getServerName() });
		// The access time is updated before the server call, so it is refreshed even if opening
		// fails.
		info.setAccessedToNow();
		return server.openTransaction(info.getTransactionId());
	}

	void endTransaction(String transactionId, int status) throws RepositoryException, SQLException
	{
		TransactionInfo info;
		synchronized (transactionsByUuid)
		{
			info = transactionsByUuid.remove(transactionId);
			// An unknown or already-ended id fails with code 215 and leaves both maps unchanged.
			if (info == null) throw new RepositoryException(215, new Object[] { transactionId });
			HashSet<TransactionInfo> clientSet = transactionsByClient.get(info.getClientId());
			if (clientSet != null)
			{
				clientSet.remove(info);
				if (clientSet.size() == 0)
				{
					transactionsByClient.remove(info.getClientId());
				}
			}
		}
		// The entry has already left both maps here, so a missing server or a failing end does not
		// leave it registered.
		final DatabaseServer server = (DatabaseServer) serverManager.getServer(info.getServerName());
		if (server == null) throw new RepositoryException(213, new Object[] { info.getServerName() });
		server.endTransaction(info.getTransactionId(), status);
	}

	void cleanUpClient(String clientId)
	{
		Set<TransactionInfo> set;
		synchronized (transactionsByUuid)
		{
			// The client's whole set is removed, then each of its UUIDs, so both maps drop the
			// client in one locked step.
			set = transactionsByClient.remove(clientId);
			if (set != null)
			{
				for (TransactionInfo info : set)
				{
					transactionsByUuid.remove(info.getUuid());
				}
			}
		}
		// the transactions are ended outside of the lock
		if (set != null)
		{
			for (TransactionInfo info : set)
			{
				try
				{
					final DatabaseServer server = (DatabaseServer) serverManager.getServer(info.getServerName());
					if (server == null) throw new RepositoryException(213, new Object[] { info.getServerName() });
					// Each transaction is ended with status 1; a failure for one is logged and the
					// remaining ones are still ended.
					server.endTransaction(info.getTransactionId(), 1);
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
			// Returns a shallow copy: the map can be iterated safely, but it shares the
			// TransactionInfo objects.
			return (Map<String, TransactionInfo>) transactionsByUuid.clone();
		}
	}

	Set<TransactionInfo> getClientTransactions(String clientId)
	{
		synchronized (transactionsByUuid)
		{
			Set<TransactionInfo> clientSet = transactionsByClient.get(clientId);
			// Never returns null: an unknown client gets a new empty set, and a known client gets
			// a copy of its set.
			return clientSet == null ? new HashSet<TransactionInfo>() : (Set<TransactionInfo>) ((HashSet<TransactionInfo>) clientSet).clone();
		}
	}
}
