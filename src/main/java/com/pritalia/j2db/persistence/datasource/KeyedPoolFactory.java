package com.pritalia.j2db.persistence.datasource;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * <p>A factory that creates keyed LRU object pools.</p>
 * 
 */
public class KeyedPoolFactory implements KeyedObjectPoolFactory
{
	protected KeyedPoolableObjectFactory objectFactory = null;
	protected int maxIdle = 8;

	/** Create a KeyedPoolFactory with null objectFactory and DEFAULT_MAX_IDLE. */
	public KeyedPoolFactory() {
		this(null, 8);
	}
	
	/** Create a KeyedPoolFactory with null objectFactory and maxIdle. */
	public KeyedPoolFactory(int maxIdle) {
		this(null, maxIdle);
	}
	
	/** Create a KeyedPoolFactory with objectFactory and DEFAULT_MAX_IDLE. */
	public KeyedPoolFactory(KeyedPoolableObjectFactory objectFactory) {
		this(objectFactory, 8);
	}
	
	/** Create a KeyedPoolFactory with objectFactory and maxIdle. */
	public KeyedPoolFactory(KeyedPoolableObjectFactory objectFactory, int maxIdle)
	{
		this.objectFactory = objectFactory;
		this.maxIdle = maxIdle;
	}

	/** Create and return a new KeyedLruObjectPool having the objectFactory and maxIdle specified. */
	public KeyedObjectPool createPool()
	{
		return new KeyedLruObjectPool(objectFactory, maxIdle);
	}
}
