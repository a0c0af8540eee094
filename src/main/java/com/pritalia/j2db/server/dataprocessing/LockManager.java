package com.pritalia.j2db.server.dataprocessing;

import com.pritalia.j2db.server.shared.Lock;
import com.pritalia.j2db.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.jcip.annotations.ThreadSafe;

/**
 * This class manages per owner(server name + table name) a map with the primary keys that are being locked.
 * A outer map with the owner(serverName + table name) as key and a value of a second map.
 * The inner map has as key the pkHashKey and value as a Lock object.
 * Access on the maps must be synchronized on the outer map.
 */
@ThreadSafe
public class LockManager
{
	// Map: (serverName,tableName) -->Map<pkHashKey, Lock>
	// one lock per pkHashKey
	private final Map<Pair<String, String>, Map<Object, Lock>> locks = new HashMap<Pair<String, String>, Map<Object, Lock>>();

	// this map is only use to keep track of the locks, so if a client dies, you can remove all his locks.
	// Map: clientId -->Set<Lock>
	private final Map<String, Set<Lock>> clientLocks = new HashMap<String, Set<Lock>>();

	boolean acquireLock(String clientId, String serverName, String tableName, Set<Object> slPkHashKeys)
	{
		// args ok?
		if (clientId == null || serverName == null || tableName == null || slPkHashKeys == null)
			return false;

		// no locks to acquire
		if (slPkHashKeys.size() == 0)
			return true;

		// first sort the keys and encapsulate them in a treeSet
		TreeSet<Object> ts_pkHashKeys = new TreeSet<Object>(slPkHashKeys);

		//see if the the state the client wants to lock is already there.
		synchronized (locks)
		{
			Pair<String, String> tableIdentify = new Pair<String, String>(serverName, tableName);
			// get map for this table..
			Map<Object, Lock> hmTableLocks = locks.get(tableIdentify);

			// is there no info for this table?
			if (hmTableLocks == null)
			{
				// => create new hashmap that will hold all lock info
				hmTableLocks = new HashMap<Object, Lock>();

				// store this new info
				locks.put(tableIdentify, hmTableLocks);
			}
			else
			{
				for (Iterator<Object> iterator = ts_pkHashKeys.iterator(); iterator.hasNext();)
				{
					Lock lock = hmTableLocks.get(iterator.next());
					if (lock != null)
					{
						// found the pkHashKey in the table
						if (!clientId.equals(lock.getClientId()))
						{
							// pkHashKey is locked by different client
							return false;
						}
						else
						{
							// already locked by this client
							iterator.remove();
						}
					}
				}
			}

			// if we can acquire additional row locks
			if (ts_pkHashKeys.size() > 0)
			{
				// create new lock for these keys
				Lock lock = new Lock(serverName, tableName, ts_pkHashKeys, clientId, System.currentTimeMillis());

				// add the locks
				for (Iterator<Object> iterator = ts_pkHashKeys.iterator(); iterator.hasNext();)
				{
					hmTableLocks.put(iterator.next(), lock);
				}

				Set<Lock> lockSet = clientLocks.get(clientId);
				if (lockSet == null)
				{
					lockSet = new HashSet<Lock>();
					clientLocks.put(clientId, lockSet);
				}
				lockSet.add(lock);
			}

			// everything went ok..
			return true;
		}
	}


	boolean releaseLock(String clientId, String serverName, String tableName, Set<Object> slPkHashKeys)
	{
		// args ok?
		if (clientId == null || serverName == null || tableName == null || slPkHashKeys == null)
			return false;

		// no locks to release
		if (slPkHashKeys.size() == 0)
			return true;

		boolean allReleased = true;

		synchronized (locks)
		{
			// get map for this table..
			Pair<String, String> tableIdentify = new Pair<String, String>(serverName, tableName);
			Map<Object, Lock> hmTableLocks = locks.get(tableIdentify);

			// is there no info for this table?
			if (hmTableLocks == null)
			{
				// owner doesn't have any locks so dont release anything.
				return false;
			}
			else
			{
				for (Iterator<Object> iterator = slPkHashKeys.iterator(); iterator.hasNext();)
				{
					Object pkHashKey = iterator.next();
					Lock lock = hmTableLocks.remove(pkHashKey);
					if (lock != null)
					{
						lock.removePkHashKey(pkHashKey);
						if (lock.getPkHashKeySize() == 0)
						{
							//remove lock from clientLocks map
							Set<Lock> l = clientLocks.get(lock.getClientId());
							l.remove(lock);
							if (l.size() == 0)
							{
								clientLocks.remove(lock.getClientId());
							}
						}
					}
					else
					{
						allReleased = false;
					}
				}

				if (hmTableLocks.size() == 0)
				{
					locks.remove(tableIdentify);
				}
			}

			return allReleased;
		}
	}

	/**
	 * Removes all locks held by the given client.
	 * 
	 * @param clientId
	 */
	void releaseClientLocks(String clientId)
	{
		synchronized (locks)
		{
			Set<Lock> lockSet = clientLocks.remove(clientId);
			if (lockSet != null)
			{
				for (Iterator<Lock> iterator = lockSet.iterator(); iterator.hasNext();)
				{
					Lock element = iterator.next();

					String serverName = element.getServerName();
					String tableName = element.getTableName();

					Pair<String, String> tableIdentify = new Pair<String, String>(serverName, tableName);
					Map<Object, Lock> hmTableLocks = locks.get(tableIdentify);

					//remove all pkHashKeys 
					for (Iterator<Object> iter = element.getPkHashKeys().iterator(); iter.hasNext();)
					{
						hmTableLocks.remove(iter.next());
					}

					if (hmTableLocks.size() == 0)
					{
						locks.remove(tableIdentify);
					}
				}
			}
		}
	}


	/**
	 * Return if locks are owned by a different client.
	 * 
	 * @param clientId
	 * @param serverName
	 * @param tableName
	 * @return
	 * 		true: Are there any locks in the specified table, that are owned by a different client
	 */
	boolean isLockedByOther(String clientId, String serverName, String tableName)
	{
		Pair<String, String> tableIdentify = new Pair<String, String>(serverName, tableName);

		synchronized (locks)
		{
			// get map for this table..
			Map<Object, Lock> hmTableLocks = locks.get(tableIdentify);

			if (hmTableLocks != null)
			{
				//check all values
				for (Iterator<Lock> iterator = hmTableLocks.values().iterator(); iterator.hasNext();)
				{
					Lock lock = iterator.next();

					if (lock.getClientId().equals(clientId) == false)
						return true;
				}
			}

			return false;
		}
	}

	/**
	 * finds out if any of the given keys is locked by another client
	 * 
	 * @param clientId
	 * @param serverName
	 * @param tableName
	 * @param pkHashKeys
	 * @return true if the lock is available, false if the lock is held by someone else
	 */
	boolean isAvailable(String clientId, String serverName, String tableName, Set<Object> pkHashKeys)
	{
		// get map for this table..
		Pair<String, String> tableIdentify = new Pair<String, String>(serverName, tableName);

		synchronized (locks)
		{
			Map<Object, Lock> hmTableLocks = locks.get(tableIdentify);

			// is there no info for this table?
			if (hmTableLocks == null)
			{
				// no one has a lock on this table, continue
				return true;
			}

			// check if rows are locked needed for changes
			for (Iterator<Object> iterator = pkHashKeys.iterator(); iterator.hasNext();)
			{
				Lock lock = hmTableLocks.get(iterator.next());
				if (lock != null && !lock.getClientId().equals(clientId))
				{
					// found the pkHashKey in the table and owned by different client
					return false;
				}

			}
		}
		// no-one else holds these keys..
		return true;
	}

	/**
	 * @return a copy of all locks, per table
	 */
	Map<Pair<String, String>, Map<Object, Lock>> getLocks()
	{
		synchronized (locks)
		{
			Map<Pair<String, String>, Map<Object, Lock>> returnLocks = new TreeMap<Pair<String, String>, Map<Object, Lock>>();
			for (Iterator<Map.Entry<Pair<String, String>, Map<Object, Lock>>> tableIte = locks.entrySet().iterator(); tableIte.hasNext();)
			{

				Map.Entry<Pair<String, String>, Map<Object, Lock>> entry = tableIte.next();
				Map<Object, Lock> tableLocks = entry.getValue();
				Map<Object, Lock> returnTableLocks = new TreeMap<Object, Lock>();

				for (Iterator<Map.Entry<Object, Lock>> clientIte = tableLocks.entrySet().iterator(); clientIte.hasNext();)
				{
					Map.Entry<Object, Lock> lockEntry = clientIte.next();
					returnTableLocks.put(lockEntry.getKey(), (Lock) lockEntry.getValue().clone());
				}
				returnLocks.put(entry.getKey(), returnTableLocks);
			}
			return returnLocks;
		}
	}

	/**
	 * @param clientId
	 * @return all the locks for client clientId
	 */
	Set<Lock> getClientLocks(String clientId)
	{
		synchronized (locks)
		{
			Set<Lock> cclientLocks = clientLocks.get(clientId);
			if (cclientLocks == null)
				return null;
			Set<Lock> locks = new TreeSet<Lock>();
			for (Iterator<Lock> iterator = cclientLocks.iterator(); iterator.hasNext();)
			{
				locks.add((Lock) iterator.next().clone());
			}
			return locks;
		}
	}
}
