/*
 * Records one client's lock on rows of a server table: a set of primary-key hash keys plus the
 * time it was acquired. It can be serialized and cloned, and a clone gets its own key set.
 */
package com.pritalia.j2db.server.shared;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * Row locks one client holds on a table: the pk hash keys of the locked rows and the time they were acquired.
 */
public class Lock implements Serializable, Cloneable
{
	private final String serverName;
	private final String tableName;
	/**
	 * This field is not final because clone replaces it with a copy.
	 */
	private Set<Object> pkHashKeys;
	private final String clientId;
	private final long acquired;

	/**
	 * The set passed in is stored as is, so getPkHashKeys and removePkHashKey work on the caller's
	 * set.
	 */
	public Lock(String serverName, String tableName, Set<Object> pkHashKeys, String clientId, long acquired)
	{
		this.serverName = serverName;
		this.tableName = tableName;
		this.pkHashKeys = pkHashKeys;
		this.clientId = clientId;
		this.acquired = acquired;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Set<Object> getPkHashKeys()
	{
		return pkHashKeys;
	}

	public int getPkHashKeySize()
	{
		return pkHashKeys.size();
	}

	public void removePkHashKey(Object pkHashKey)
	{
		pkHashKeys.remove(pkHashKey);
	}

	public String getClientId()
	{
		return clientId;
	}

	public long getAcquired()
	{
		return acquired;
	}

	@Override
	public Object clone()
	{
		try
		{
			Lock lock = (Lock)super.clone();
			// The clone gets a TreeSet copy, so removing keys from the clone leaves the original's
			// set alone; the keys must be mutually comparable for this copy to succeed.
			lock.pkHashKeys = new TreeSet<Object>(pkHashKeys);
			return lock;
		}
		catch (CloneNotSupportedException e)
		{
			// Lock implements Cloneable, so super.clone does not throw here.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// For example, server "s", table "t", keys [1, 2] and client "c" print as "s.t [1, 2] c".
		return serverName + '.' + tableName + ' ' + pkHashKeys + ' ' + clientId;
	}
}
