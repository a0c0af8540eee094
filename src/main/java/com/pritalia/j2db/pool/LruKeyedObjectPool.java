package com.pritalia.j2db.pool;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * <p>
 * A simple, thread-safe <i>least recently used</i> cache of limited size for keyed objects. 
 * This class is intended as a base class for implementing object pools and borrows <i>lots</i>
 * of design elements from <code>StackKeyedObjectPool</code>.
 * </p>
 * <p>
 * <strong>Note:</strong> this class differs in a number of ways from <code>StackKeyedObjectPool</code>.
 * <ul>
 * <li>
 *   Pops objects at the bottom of the stack, as suggested by its name. This
 *   is in contrast to <code>StackKeyedObjectPool</code>, which always
 *   pushes and pops at the same end of the stack. Note, however, that pushes
 *   still only occur at the top.
 * </li>
 * <li>
 *   Does not keep track of the order that keys are added, which is supported
 *   in <code>StackKeyedObjectPool</code>.
 * </li>
 * <li>
 *   Does not have a "selectivePop" method, which is supported in
 *   <code>StackObjectPool</code>.
 * </li>
 * </ul>
 * <strong>Note:</strong> this implementation has the same time complexity as that of 
 * <code>StackKeyedObjectPool</code>.
 * </p>
 * 
 */
public class LruKeyedObjectPool implements KeyedObjectPool
{
	// --- Default configuration attribute values --------------------------

	/** The default maximum number of idle instances. */
	protected final static int defaultMaxIdle = 8;

	// --- Fields ----------------------------------------------------------

	/** Sentinel linked and that acts as a base for the linked list. */
	protected PoolEntry sentinel = null;

	/** Hashtable of keys of instances held in this pool. */
	protected HashMap entryMap = null;

	/** Factory used to create new instances (if any). */
	protected KeyedPoolableObjectFactory factory = null;

	/** The maximum total number of idle instances. */
	protected int maxIdle = defaultMaxIdle;

	/** The total number of active instances. */
	protected int activeCount = 0;

	/** The total number of idle instances. */
	protected int idleCount = 0;

	// --- Constructors ----------------------------------------------------

	/**
	 * Create a new pool without a factory,
	 * with 0 active and 0 idle instances to start.
	 * Will hold up to <code>defaultMaxIdle</code> idle instances.
	 */
	public LruKeyedObjectPool()
	{
		this(null, defaultMaxIdle);
	}

	/**
	 * Create a new pool without a factory,
	 * with 0 active and 0 idle instances to start.
	 * Will hold up to the specified max number of idle instances.
	 */
	public LruKeyedObjectPool(int maxIdle)
	{
		this(null, maxIdle);
	}

	/**
	 * Create a new pool for the specified keyed
	 * factory, with 0 active and 0 idle instances to start.
	 * Will hold up to <code>defaultMaxIdle</code> idle instances.
	 */
	public LruKeyedObjectPool(KeyedPoolableObjectFactory factory)
	{
		this(factory, defaultMaxIdle);
	}

	/**
	 * Create a new pool for the specified keyed
	 * factory, with 0 active and 0 idle instances to start.
	 * Will hold up to the specified max number of idle instances.
	 */
	public LruKeyedObjectPool(KeyedPoolableObjectFactory factory, int maxIdle)
	{
		super();

		this.factory = factory;
		this.maxIdle = (maxIdle < 0 ? defaultMaxIdle : maxIdle);

		// sentinel instance is itself for previous and next
		sentinel = new PoolEntry(this);
		sentinel.next = sentinel.previous = sentinel;

		// create the entry map
		entryMap = new HashMap();
	}

	// --- Methods ---------------------------------------------------------

	/**
	 * Obtains an instance from the cache.
	 * If there are idle instances for the key, then the most recently
	 * returned one is chosen (and removed from the pool).  Otherwise,
	 * if a factory is defined, it is used to create a new instance.
	 * If there are no idle instances and no factory, a
	 * <code>NoSuchElementException</code> exception is thrown.
	 * 
	 * @see org.apache.commons.pool.ObjectPool#borrowObject(Object)
	 * @exception NoSuchElementException if a new instance cannot be created
	 */
	public synchronized Object borrowObject(Object key) throws Exception
	{
		Object result = null;
		try
		{
			// access the entry map
			PoolEntry mapped = (PoolEntry) entryMap.get(key);
			result = mapped.value;

			// remove the entry from the pool
			mapped.previous.next = mapped.next;
			mapped.next.previous = mapped.previous;

			// patch hole in key list
			PoolEntry keyNext = mapped.keyNext;
			if (keyNext != null)
			{
				keyNext.keyPrevious = null;
				entryMap.put(key, keyNext);
			}
			else
			{
				entryMap.remove(key);
			}

			// fix up stats
			idleCount--;
		}

		catch (Exception e)
		{
			// create a CachedObject
			if (factory == null)
			{
				throw new NoSuchElementException();
			}
			else
			{
				result = factory.makeObject(key);
			}
		}

		// activate existing instance
		if (result != null)
		{
			if (factory != null)
			{
				factory.activateObject(key, result);
			}
		}

		// stats
		activeCount++;

		return result;
	}

	/**
	 * Returns an instance to the LRU cache.
	 * If this instance has been marked invalid, then the instance is destroyed.
	 * Otherwise, the object is added to the cache; if the maximum number of idle
	 * instances is then exceeded, the least recently used instance is destroyed.
	 * 
	 * @see org.apache.commons.pool.ObjectPool#returnObject(Object, Object)
	 */
	public synchronized void returnObject(Object key, Object object) throws Exception
	{
		activeCount--;

		// validate the object
		boolean valid = true;
		if (factory != null)
			valid = factory.validateObject(key, object);

		if (valid)
		{
			// create an entry
			try
			{
				// deactivate the object
				if (factory != null)
				{
					factory.passivateObject(key, object);
				}

				// create a new cached object
				PoolEntry entry = new PoolEntry(this);
				entry.value = object;
				entry.key = key;

				// insert entry into the active list
				entry.previous = sentinel;
				entry.next = sentinel.next;
				sentinel.next.previous = entry;
				sentinel.next = entry;

				// get the mapped entry
				PoolEntry mapped = (PoolEntry) entryMap.get(key);
				entry.keyPrevious = null;
				entry.keyNext = mapped;
				if (mapped != null)
					mapped.keyPrevious = entry;
				entryMap.put(key, entry);

				// fix statistics
				idleCount++;
			}

			catch (Exception e)
			{
				// destroy the object
				factory.destroyObject(key, object);
				return;
			}

			// check the total amounts of objects
			if (idleCount > maxIdle)
			{
				// remove from the tail of the list
				PoolEntry entry = sentinel.previous;
				sentinel.previous = entry.previous;
				sentinel.previous.next = sentinel;

				// remove from the map
				if (entry.keyPrevious == null)
				{
					entryMap.remove(entry.key);
				}
				else
				{
					entry.keyPrevious.keyNext = null;
				}

				// fix stats
				idleCount--;

				// destroy the object
				if (factory == null)
					return;
				factory.destroyObject(entry.key, entry.value);
			}
		}

		else
		{
			// destroy the object
			if (factory != null)
			{
				factory.destroyObject(key, object);
			}
		}
	}

	/**
	 * The object is destroyed.
	 * 
	 * @see org.apache.commons.pool.ObjectPool#invalidateObject(Object, Object)
	 */
	public synchronized void invalidateObject(Object key, Object object) throws Exception
	{
		// fix statistics
		activeCount--;

		// destroy the object
		if (factory != null)
		{
			factory.destroyObject(key, object);
		}

		// in case anyone's waiting
		notifyAll();
	}

	/**
	 * Create an object using the {@link KeyedPoolableObjectFactory factory} or other
	 * implementation dependent mechanism, passivate it, and then place it in the idle pool.
	 * This method is useful for "pre-loading" a pool with idle objects.
	 * <p>
	 * Before being added to the pool, the newly created instance
	 * is passed to the <code>passivateObject</code> method 
	 * to ensure its state is consistent with the pool's.
	 *
	 * @exception Exception when the <code>KeyedPoolableObjectFactory</code>
	 *            has a problem creating or passivating an object.
	 */
	public void addObject(Object key) throws Exception
	{
		Object obj = factory.makeObject(key);
		synchronized (this)
		{
			activeCount++;
			returnObject(key, obj); // knows about statistics
		}
	}

	/** 
	 * @see org.apache.commons.pool.ObjectPool#getNumIdle()
	 */
	public int getNumIdle()
	{
		return idleCount;
	}

	/** 
	 * @see org.apache.commons.pool.ObjectPool#getNumActive()
	 */
	public int getNumActive()
	{
		return activeCount;
	}

	/** 
	 * @see org.apache.commons.pool.KeyedObjectPool#getNumActive(java.lang.Object)
	 */
	public int getNumActive(Object key) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 * @see org.apache.commons.pool.KeyedObjectPool#getNumIdle(java.lang.Object)
	 */
	public synchronized int getNumIdle(Object key) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	/** 
	 * @see org.apache.commons.pool.ObjectPool#clear()
	 */
	public synchronized void clear()
	{
		PoolEntry entry = sentinel;
		while (entry.next != sentinel)
		{
			entry = entry.next;
			try
			{
				factory.destroyObject(entry.key, entry.value);
			}

			catch (Exception e)
			{
			}
		}

		// drop the destroyed entries from the pool
		sentinel.next = sentinel.previous = sentinel;
		entryMap.clear();
		idleCount = 0;
	}

	/** 
	 * @see org.apache.commons.pool.KeyedObjectPool#clear(java.lang.Object)
	 */
	public synchronized void clear(Object key)
	{
		PoolEntry entry = (PoolEntry) entryMap.remove(key);
		while (entry != null)
		{
			// remove node
			entry.previous.next = entry.next;
			entry.next.previous = entry.previous;

			// destroy the object
			try
			{
				factory.destroyObject(key, entry.value);
			}

			catch (Exception e)
			{
			}

			// fix statistics
			idleCount--;

			// next entry please
			entry = entry.keyNext;
		}
	}

	/**
	 * @exception Exception never
	 */
	public synchronized void close() throws Exception
	{
		clear();

		// release all object references
		sentinel = null;
		entryMap = null;
		factory = null;
	}

	/**
	 * Sets the <code>KeyedPoolableObjectFactory</code> that will be used
	 * to many new <code>Object</code> instances.
	 * Clear's the pool when setting the factory.
	 * @exception IllegalStateException when there are active objects
	 */
	public synchronized void setFactory(KeyedPoolableObjectFactory factory) throws IllegalStateException
	{
		if (getNumActive() > 0)
		{
			throw new IllegalStateException("");
		}
		else
		{
			clear();
			this.factory = factory;
		}
	}

	/**
	 * Returns a string representation of the contents of the pool.
	 * Used for debugging.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("");
		PoolEntry entry = sentinel;
		while (entry.next != sentinel)
		{
			entry = entry.next;
			buf.append("").append(entry.key).append("").append(entry.value).append("\n");
		}
		buf.append("");

		return buf.toString();
	}
}
