package com.pritalia.j2db.datasource;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;

/**
 * Creates the prepared statement pool of each pooled connection, keeping at most the given number of idle statements (least recently used
 * ones are dropped first).
 */
class StatementCache implements KeyedObjectPoolFactory
{
	private final int maxIdle;

	StatementCache(int maxIdle)
	{
		this.maxIdle = maxIdle;
	}

	public KeyedObjectPool createPool()
	{
		return new LinkedKeyedObjectPool(maxIdle);
	}
}
