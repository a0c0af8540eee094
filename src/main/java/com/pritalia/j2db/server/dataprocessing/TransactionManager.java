/*
 * Tracks the database transactions that clients open, indexed both by a generated UUID and by
 * client id, and passes their work on to the DatabaseServer each belongs to. beginTransaction
 * checks the server, picks an unused UUID, takes a transaction id from the server and records the
 * entry in both maps. getConnection and endTransaction look entries up by that UUID, so they need
 * a prior begin. endTransaction and releaseClient drop entries before ending them on the server.
 * Both maps are changed only while holding the transactionsById monitor.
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

public class TransactionManager
{
	private final IServerManagerInternal serverManager;

	// Keep track of open transactions and the ids of clients who started them 
	private final HashMap<String, TransactionInfo> transactionsById = new HashMap<String, TransactionInfo>();
	/**
	 * Holds per-client sets of the same TransactionInfo objects found in transactionsById; a
	 * client key is kept only while its set is non-empty.
	 */
	private final HashMap<String, HashSet<TransactionInfo>> transactionsByClient = new HashMap<String, HashSet<TransactionInfo>>();

	private static final String[] STRINGS = { decode(""), decode(""), decode("") };

	// Strings are stored xor-ed with a repeating five value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 114;
					break;
				case 1 :
					key = 101;
					break;
				case 2 :
					key = 28;
					break;
				case 3 :
					key = 74;
					break;
				default :
					key = 54;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public TransactionManager(IServerManagerInternal serverManager)
	{
		this.serverManager = serverManager;
	}

	TransactionInfo beginTransaction(String clientId, String serverName) throws RepositoryException
	{
		DatabaseServer server = (DatabaseServer)serverManager.getServer(serverName);
		if (server == null)
		{
			// Error 213 carries the server name and is thrown before any id is made, so nothing is
			// recorded for a missing server.
			throw new RepositoryException(213, new Object[] { serverName });
		}
		// Make the transaction ID
		String newId = null;
		synchronized (this.transactionsById)
		{
			// Draws random UUIDs until one is not already a key in transactionsById.
			while (true)
			{
				newId = UUID.randomUUID().toString();
				if (!this.transactionsById.containsKey(newId))
				{
					// Found one which is not being used already
					break;
				}
			}
		}
		// id of the transaction in the server, opened on first use of its connection
		int transactionId = server.nextTransactionId();
		long startTime = System.currentTimeMillis();
		// The start time doubles as the first access time, which getConnection later moves
		// forward.
		TransactionInfo tinfo = new TransactionInfo(newId, clientId, serverName, transactionId, startTime, startTime);
		// Everything is done, now we can store the new information. If anything went wrong then we don't arrive at this point.
		synchronized (this.transactionsById)
		{
			transactionsById.put(newId, tinfo);

			HashSet<TransactionInfo> tinfos = transactionsByClient.get(clientId);
			if (tinfos == null)
			{
				tinfos = new HashSet<TransactionInfo>();
				transactionsByClient.put(clientId, tinfos);
			}
			tinfos.add(tinfo);
		}
		return tinfo;
	}

	TransactionConnection getConnection(String tUUID) throws RepositoryException, SQLException
	{
		TransactionInfo tinfo;
		synchronized (this.transactionsById)
		{
			tinfo = this.transactionsById.get(tUUID);
		}
		if (tinfo == null)
		{
			// An unknown UUID is logged together with the current map contents, then reported to
			// the caller as an SQLException.
			Debug.error(STRINGS[1] + tUUID + STRINGS[0] + transactionsById);
			throw new SQLException(Messages.getString(STRINGS[2]) + tUUID);
		}
		DatabaseServer server = (DatabaseServer)serverManager.getServer(tinfo.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { tinfo.getServerName() });
		}
		tinfo.setAccessedToNow();
		return server.openTransaction(tinfo.getTransactionId());
	}

	void endTransaction(String tUUID, int commitMode) throws RepositoryException, SQLException
	{
		TransactionInfo tinfo;
		synchronized (this.transactionsById)
		{
			// The entry leaves both maps before the server is contacted, so if the server is
			// missing or ending fails, the transaction is no longer tracked here; error 215
			// carries the unknown UUID.
			tinfo = this.transactionsById.remove(tUUID);
			if (tinfo == null)
			{
				throw new RepositoryException(215, new Object[] { tUUID });
			}
			HashSet<TransactionInfo> tinfos = transactionsByClient.get(tinfo.getClientId());
			if (tinfos != null)
			{
				tinfos.remove(tinfo);
				if (tinfos.size() == 0)
				{
					transactionsByClient.remove(tinfo.getClientId());
				}
			}
		}
		DatabaseServer server = (DatabaseServer)serverManager.getServer(tinfo.getServerName());
		if (server == null)
		{
			throw new RepositoryException(213, new Object[] { tinfo.getServerName() });
		}
		server.endTransaction(tinfo.getTransactionId(), commitMode);
	}

	void releaseClient(String clientId)
	{
		Set<TransactionInfo> tset = null;
		synchronized (this.transactionsById)
		{
			// Entries are taken out under the lock, but the server calls below run after it is
			// released, so other callers are not blocked while transactions end.
			tset = this.transactionsByClient.remove(clientId);
			if (tset != null)
			{
				for (TransactionInfo tinfo : tset)
				{
					this.transactionsById.remove(tinfo.getUuid());
				}
			}
		}
		if (tset != null)
		{
			for (TransactionInfo tinfo : tset)
			{
				try
				{
					DatabaseServer server = (DatabaseServer)serverManager.getServer(tinfo.getServerName());
					if (server == null)
					{
						throw new RepositoryException(213, new Object[] { tinfo.getServerName() });
					}
					// Each transaction is ended with mode 1; a failure for one, including a
					// missing server, is logged and the loop continues with the rest.
					server.endTransaction(tinfo.getTransactionId(), 1);
				}
				catch (Throwable ex)
				{
					Debug.error(ex);
				}
			}
		}
	}

	Map<String, TransactionInfo> getTransactions()
	{
		synchronized (this.transactionsById)
		{
			// The clone is a shallow copy: callers get their own map, but the TransactionInfo
			// objects are shared with this manager.
			return (Map<String, TransactionInfo>)this.transactionsById.clone();
		}
	}

	Set<TransactionInfo> getClientTransactions(String clientId)
	{
		synchronized (this.transactionsById)
		{
			HashSet<TransactionInfo> tset = this.transactionsByClient.get(clientId);
			if (tset == null)
			{
				// A client with no open transactions gets a fresh empty set rather than null.
				return new HashSet<TransactionInfo>();
			}
			else
			{
				return (Set<TransactionInfo>)tset.clone();
			}
		}
	}

}
