/*
 * Tracks row locks that clients hold on tables, keyed first by server and table name and then by
 * primary-key hash key. One lock object covers the keys a client claimed in one call, and it is
 * reachable both from each of its keys in locksByTable and from that client's set in
 * locksByClient. Every method reads or changes the maps only while holding locksByTable's monitor,
 * which also guards locksByClient. Acquire and release keep the two views in step, the check
 * methods only read, and the copy methods return cloned locks.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.annotations.TerracottaAutolockRead;
import com.pritalia.j2db.server.annotations.TerracottaAutolockWrite;
import com.pritalia.j2db.server.annotations.TerracottaInstrumentedClass;
import com.pritalia.j2db.server.annotations.TerracottaRoot;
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

@ThreadSafe
@TerracottaInstrumentedClass
public class LockManager
{
	//server-table
	@TerracottaRoot
	private final Map<Pair<String, String>, Map<Object, Lock>> locksByTable = new HashMap<Pair<String, String>, Map<Object, Lock>>();
	/**
	 * Per client, the lock objects it holds; the release methods remove a client's entry once it
	 * has no locks left.
	 */
	@TerracottaRoot
	private final Map<String, Set<Lock>> locksByClient = new HashMap<String, Set<Lock>>();

	/*
	 * Acquire locks for table by pk, return false if any of the pk is already locked by other client
	 */
	@TerracottaAutolockWrite
	boolean acquireLocks(String clientId, String serverName, String tableName, Set<Object> pkHashKeys)
	{
		// Null arguments fail, and an empty key set succeeds without touching any state.
		if (clientId == null || serverName == null || tableName == null || pkHashKeys == null)
		{
			return false;
		}

		if (pkHashKeys.size() == 0)
		{
			return true;
		}

		// A TreeSet copy, so the caller's set is left alone and the keys must be mutually
		// comparable.
		Set<Object> needClaim = new TreeSet<Object>(pkHashKeys); // need to lock
		synchronized (locksByTable)
		{
			Pair<String, String> key = new Pair<String, String>(serverName, tableName);
			Map<Object, Lock> lockedPkHashKeys = locksByTable.get(key);
			if (lockedPkHashKeys == null)
			{
				lockedPkHashKeys = new HashMap<Object, Lock>();
				locksByTable.put(key, lockedPkHashKeys);
			}
			else
			{
				// All keys are checked before any is claimed, so a conflict returns false with
				// nothing claimed; keys this client already holds are dropped from the claim.
				for (Iterator<Object> iter = needClaim.iterator(); iter.hasNext();)
				{
					Object pkHash = iter.next();
					Lock lock = lockedPkHashKeys.get(pkHash);
					if (lock != null) // already locked by some one
					{
						if (clientId.equals(lock.getClientId())) // already locked by current client, no need to claim again
						{
							iter.remove();//not needed later
						}
						else //some other client has it
						{
							return false;
						}
					}
				}
			}

			// Example: if this client holds key 1 and asks for {1, 2}, one new lock covering only
			// key 2 is created, mapped from key 2 and added to the client's set.
			if (needClaim.size() > 0)
			{
				//claim empty (not locked yet) pkHash
				Lock claim = new Lock(serverName, tableName, needClaim, clientId, System.currentTimeMillis());
				for (Object pkHash : needClaim)
				{
					lockedPkHashKeys.put(pkHash, claim);
				}

				Set<Lock> clientLocks = locksByClient.get(clientId);
				if (clientLocks == null)
				{
					clientLocks = new HashSet<Lock>();
					locksByClient.put(clientId, clientLocks);
				}
				clientLocks.add(claim);
				return true;
			}
			// Every requested key was already held by this client.
			return true;
		}
	}

	@TerracottaAutolockWrite
	boolean releaseLocks(String clientId, String serverName, String tableName, Set<Object> pkHashKeys)
	{
		if (clientId == null || serverName == null || tableName == null || pkHashKeys == null)
		{
			return false;
		}

		if (pkHashKeys.size() == 0)
		{
			return true;
		}

		boolean result = true;
		synchronized (locksByTable)
		{
			Pair<String, String> key = new Pair<String, String>(serverName, tableName);
			Map<Object, Lock> lockedPkHashKeys = locksByTable.get(key);
			if (lockedPkHashKeys == null)
			{
				// A table with no locks at all counts as a failure.
				return false;
			}
			else
			{
				for (Iterator<Object> iter = pkHashKeys.iterator(); iter.hasNext();)
				{
					Object pkHash = iter.next();
					// Each key is taken out of the table map and out of its lock; result becomes
					// false if any key was not locked.
					Lock lock = lockedPkHashKeys.remove(pkHash);
					if (lock != null) // locked
					{
						//remove from lock
						lock.removePkHashKey(pkHash);
						// A lock left with no keys is dropped from its owner's set, and the
						// owner's entry goes once that set is empty.
						if (lock.getPkHashKeySize() == 0)
						{
							//empty now, remove from locksByClient
							Set<Lock> clientLocks = locksByClient.get(lock.getClientId());
							clientLocks.remove(lock);
							if (clientLocks.size() == 0)
							{
								locksByClient.remove(lock.getClientId());
							}
						}
					}
					else
					{
						result = false;
					}
				}
				// An empty table map is removed rather than kept.
				if (lockedPkHashKeys.size() == 0)
				{
					locksByTable.remove(key);
				}
				return result;
			}
		}
	}

	/*
	 * Remove all locks from a given client
	 */
	@TerracottaAutolockWrite
	void releaseClientLocks(String clientId)
	{
		synchronized (locksByTable)
		{
			// The client's whole entry is removed first; then each key of each of its locks is
			// removed from the matching table map, and maps that end up empty are dropped.
			Set<Lock> clientLocks = locksByClient.remove(clientId);
			if (clientLocks != null)
			{
				for (Lock lock : clientLocks)
				{
					String serverName = lock.getServerName();
					String tableName = lock.getTableName();
					Pair<String, String> key = new Pair<String, String>(serverName, tableName);
					Map<Object, Lock> lockedPkHashKeys = locksByTable.get(key);
					for (Object pkHash : lock.getPkHashKeys())
					{
						lockedPkHashKeys.remove(pkHash);
					}
					if (lockedPkHashKeys.size() == 0)
					{
						locksByTable.remove(key);
					}
				}
			}
		}
	}

	/*
	 * Check if any locks with the table is locked by other client (not clientId) 
	 */
	@TerracottaAutolockRead
	boolean hasLocksByOthers(String clientId, String serverName, String tableName)
	{
		Pair<String, String> key = new Pair<String, String>(serverName, tableName);
		synchronized (locksByTable)
		{
			Map<Object, Lock> lockedPkHashKeys = locksByTable.get(key);
			if (lockedPkHashKeys != null)
			{
				for (Iterator<Lock> iter = lockedPkHashKeys.values().iterator(); iter.hasNext();)
				{
					Lock lock = iter.next();
					// Any lock on the table held by a different client gives true, whatever keys
					// it covers.
					if (!lock.getClientId().equals(clientId))
					{
						return true;
					}
				}
			}
			//not found or locked only by current client
			return false;
		}
	}

	/*
	 * Check if any of the pkHashKeys are locked by other client
	 */
	@TerracottaAutolockRead
	boolean canLock(String clientId, String serverName, String tableName, Set<Object> pkHashKeys)
	{
		Pair<String, String> key = new Pair<String, String>(serverName, tableName);
		synchronized (locksByTable)
		{
			Map<Object, Lock> lockedPkHashKeys = locksByTable.get(key);
			if (lockedPkHashKeys != null)
			{
				// Same conflict check as acquireLocks, but nothing is claimed; keys that are
				// unlocked or held by this client pass.
				for (Iterator<Object> iter = pkHashKeys.iterator(); iter.hasNext();)
				{
					Object pkHash = iter.next();
					Lock lock = lockedPkHashKeys.get(pkHash);
					if (lock != null) // locked
					{
						if (!lock.getClientId().equals(clientId))
						{
							return false;//some other client has it
						}
					}
				}
			}
			//none found or locked by current client
			return true;
		}
	}

	@TerracottaAutolockRead
	Map<Pair<String, String>, Map<Object, Lock>> copyLocks()
	{
		synchronized (locksByTable)
		{
			// TreeMaps, so the copy is ordered by the keys' natural ordering, and each lock is
			// cloned rather than shared.
			Map<Pair<String, String>, Map<Object, Lock>> copy = new TreeMap<Pair<String, String>, Map<Object, Lock>>();
			for (Map.Entry<Pair<String, String>, Map<Object, Lock>> serverTableEntry : locksByTable.entrySet())
			{
				Map<Object, Lock> lockedPkHashKeys = serverTableEntry.getValue();
				Map<Object, Lock> _lockedPkHashKeys = new TreeMap<Object, Lock>();
				for (Map.Entry<Object, Lock> entry : lockedPkHashKeys.entrySet())
				{
					_lockedPkHashKeys.put(entry.getKey(), (Lock)entry.getValue().clone());
				}
				copy.put(serverTableEntry.getKey(), _lockedPkHashKeys);
			}
			return copy;
		}
	}

	@TerracottaAutolockRead
	Set<Lock> getClientLocks(String clientId)
	{
		synchronized (locksByTable)
		{
			// Null when the client holds no locks, otherwise a sorted set of clones.
			Set<Lock> clientLocks = locksByClient.get(clientId);
			if (clientLocks == null)
			{
				return null;
			}
			Set<Lock> retVal = new TreeSet<Lock>();
			for (Iterator<Lock> iter = clientLocks.iterator(); iter.hasNext();)
			{
				retVal.add((Lock)iter.next().clone());
			}
			return retVal;
		}
	}
}
