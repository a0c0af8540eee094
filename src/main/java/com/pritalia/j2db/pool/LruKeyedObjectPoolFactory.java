package com.pritalia.j2db.pool;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * <p>
 * Creates and caches a keyed pool of objects.
 * </p>
 * 
 * @see LruKeyedObjectPool
 * 
 */
public class LruKeyedObjectPoolFactory implements KeyedObjectPoolFactory
{
	// --- Fields ----------------------------------------------------------

	/** The Factory used to instantiate new elements. */
	protected KeyedPoolableObjectFactory factory = null;

	/** The maximum number of elements for this factory. */
	protected int maxIdle = LruKeyedObjectPool.defaultMaxIdle;

	// --- Constructors ----------------------------------------------------

	/**
	 * Create a new pool factory without a keyed
	 * object factory.
	 * Pools will hold up to <code>defaultMaxIdle</code> idle instances.
	 */
	public LruKeyedObjectPoolFactory()
	{
		this(null, LruKeyedObjectPool.defaultMaxIdle);
	}

	/**
	 * Create a new pool factory without a keyed
	 * object factory.
	 * Pools will hold up to the specified max number of idle instances.
	 */
	public LruKeyedObjectPoolFactory(int maxIdle)
	{
		this(null, maxIdle);
	}

	/**
	 * Create a new pool factory for the specified keyed
	 * object factory.
	 * Pools will hold up to <code>defaultMaxIdle</code> idle instances.
	 */
	public LruKeyedObjectPoolFactory(KeyedPoolableObjectFactory factory)
	{
		this(factory, LruKeyedObjectPool.defaultMaxIdle);
	}

	/**
	 * Create a new pool factory for the specified keyed
	 * object factory.
	 * Pools will hold up to the specified max number of idle instances.
	 */
	public LruKeyedObjectPoolFactory(KeyedPoolableObjectFactory factory, int maxIdle)
	{
		super();

		// store config attributes
		this.factory = factory;
		this.maxIdle = maxIdle;
	}

	// --- Methods ---------------------------------------------------------

	/**
	 * Creates a new <code>LruKeyedObjectPool</code> with
	 * the essential characteristics.
	 */
	public KeyedObjectPool createPool()
	{
		return new LruKeyedObjectPool(factory, maxIdle);
	}
}
