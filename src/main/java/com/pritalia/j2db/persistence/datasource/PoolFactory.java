/*
 * Holds a poolable object factory and an idle limit and builds a new LruKeyedObjectPool from them
 * on each createPool call. The limit is passed through unchecked here. The pool itself replaces a
 * negative value with its default of eight and keeps zero.
 */
package com.pritalia.j2db.persistence.datasource;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PoolFactory implements KeyedObjectPoolFactory
{
	protected KeyedPoolableObjectFactory factory = null;
	protected int maxIdle = 8;

	public PoolFactory()
	{
		this((KeyedPoolableObjectFactory)null, 8);
	}

	public PoolFactory(int maxIdleCount)
	{
		this((KeyedPoolableObjectFactory)null, maxIdleCount);
	}

	public PoolFactory(KeyedPoolableObjectFactory f)
	{
		this(f, 8);
	}

	public PoolFactory(KeyedPoolableObjectFactory f, int maxIdleCount)
	{
		factory = f;
		// Stored as given, so a negative count only gets corrected when createPool builds the
		// pool.
		maxIdle = maxIdleCount;
	}

	public KeyedObjectPool createPool()
	{
		return new LruKeyedObjectPool(factory, maxIdle);
	}
}
