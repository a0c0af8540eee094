package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.xmlimport.AbstractXmlHandler;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class LinkedKeyedObjectPool implements KeyedObjectPool
{
	/**
	 * Default value of the maximum number of objects that can remain idle in
	 * this pool at any time.
	 * @see #LinkedKeyedObjectPool(int)
	 */
	protected final static int DEFAULT_MAX_IDLE = 8;


	/**
	 * My sentinel. This is a PoolEntry
	 * that helps anchor the doubly linked list maintained by this pool.
	 */
	protected PoolEntry sentinel = null;

	/**
	 * Map of currently available poolable objects.
	 * Keys are keys, entries are PoolEntry objects.
	 */
	protected HashMap entriesByKey = null;

	/**
	 * My KeyedPoolableObjectFactory, if any.
	 */
	protected KeyedPoolableObjectFactory factory = null;

	/**
	 * The maximum number of objects that can remain idle in
	 * this pool at any time.
	 */
	protected int maxIdle = DEFAULT_MAX_IDLE;

	/**
	 * The number of active instances (borrowed but not returned or invalidated) for this pool.
	 */
	protected int activeCount = 0;

	/**
	 * The number of idle objects in the pool.
	 */
	protected int idleCount = 0;


	/**
	 * Creates a new <tt>LinkedKeyedObjectPool</tt>
	 * using <tt>null</tt> for the <tt>KeyedPoolableObjectFactory</tt>
	 * and {@link LinkedKeyedObjectPool#DEFAULT_MAX_IDLE} for the maximum number
	 * of idle instances in the pool.
	 * You must call {@link #setFactory} before using
	 * this pool.
	 */
	public LinkedKeyedObjectPool()
	{
		this(null, DEFAULT_MAX_IDLE);
	}

	/**
	 * Creates a new <tt>LinkedKeyedObjectPool</tt>
	 * using <tt>null</tt> for the <tt>KeyedPoolableObjectFactory</tt>
	 * and the specified maximum number of idle instances in the pool.
	 * You must call {@link #setFactory} before using
	 * this pool.
	 *
	 * @param maxIdle the maximum number of idle instances in the pool
	 */
	public LinkedKeyedObjectPool(int maxIdle)
	{
		this(null, maxIdle);
	}

	/**
	 * Create a new <tt>LinkedKeyedObjectPool</tt>
	 * using the specified factory to create new instances
	 * and using {@link LinkedKeyedObjectPool#DEFAULT_MAX_IDLE}
	 * as the maximum number of idle instances in the pool.
	 *
	 * @param factory the KeyedPoolableObjectFactory used to create new instances.
	 */
	public LinkedKeyedObjectPool(KeyedPoolableObjectFactory factory)
	{
		this(factory, DEFAULT_MAX_IDLE);
	}

	/**
	 * Create a new <tt>LinkedKeyedObjectPool</tt>
	 * using the specified factory to create new instances
	 * and maximum number of idle instances in the pool.
	 *
	 * @param factory the KeyedPoolableObjectFactory used to create new instances.
	 * @param maxIdle the maximum number of idle instances in the pool; a negative value means {@link #DEFAULT_MAX_IDLE}.
	 */
	public LinkedKeyedObjectPool(KeyedPoolableObjectFactory factory, int maxIdle)
	{
		this.factory = factory;
		this.maxIdle = (maxIdle < 0) ? DEFAULT_MAX_IDLE : maxIdle;
		sentinel = new PoolEntry();
		sentinel.setPrev(sentinel);
		sentinel.setNext(sentinel);
		entriesByKey = new HashMap();
		if (AbstractXmlHandler.enabled)
		{
			TransactionConnection.counter++;
		}
	}

	// **********************************************************************
	// KeyedObjectPool implementation
	// **********************************************************************


	/**
	 * Borrows an object from the specified pool.
	 * If there are no idle instances available for the key,
	 * a new instance is created using the factory.
	 * <p>
	 * Instances returned to the pool using {@link #returnObject}
	 * are made eligible for return as calls to <tt>borrowObject</tt>.
	 * <p>
	 * <i>Implementation Notes:</i>
	 * <ul>
	 * <li> the most recently returned idle instance of the key is used first.
	 * </li>
	 * <li> if there are no idle instances available and there is no factory,
	 *      <tt>NoSuchElementException</tt> is thrown.
	 * </li>
	 * <li> the factory's {@link KeyedPoolableObjectFactory#activateObject activateObject}
	 *      method is invoked on any non-null instance before it is returned.
	 * </li>
	 * <li> if the factory throws an exception while attempting to create
	 *      a new pool entry, the exception is propagated to the caller.
	 * </li>
	 * </ul>
	 *
	 * @param key the pool key
	 * @throws Exception if a new instance needs to be created but the factory fails to create a new instance
	 * @return an instance from the pool
	 */
	public synchronized Object borrowObject(Object key) throws Exception
	{
		Object obj = null;
		try
		{
			// look for an idle instance in my pool
			PoolEntry entry = (PoolEntry)entriesByKey.get(key);

			// if there are no idle instances, this throws an exception
			// immediately, leading to the call to makeObject() below
			obj = entry.getValue();
			// unlink the entry from the list of all idle entries
			entry.getPrev().setNext(entry.getNext());
			entry.getNext().setPrev(entry.getPrev());

			PoolEntry next = entry.getNextByKey();
			if (next != null)
			{
				next.setPrevByKey(null);

				entriesByKey.put(key, next);

				if (TransactionConnection.counter != 0)
				{
					entriesByKey.remove(key);
				}
			}
			else
			{
				entriesByKey.remove(key);
			}

			idleCount--;
		}
		catch (Exception e)
		{
			// note, either the search for the key or for an idle object in the key's objectpool failed
			if (factory == null)
			{
				throw new NoSuchElementException();
			}
			else
			{
				obj = factory.makeObject(key);
			}
		}

		if (obj != null && factory != null)
		{
			factory.activateObject(key, obj);
		}

		activeCount++;
		return obj;
	}

	/**
	 * Returns an instance to the specific pool.
	 * <p>
	 * <i>Implementation Notes</i>:
	 * <ul>
	 * <li> an instance that fails validation is destroyed (using the
	 *      {@link KeyedPoolableObjectFactory#destroyObject} method).
	 * </li>
	 * <li> a valid instance is passivated (using the {@link KeyedPoolableObjectFactory#passivateObject passivateObject}
	 *      method) and added to the idle instances; if the total number of idle instances then exceeds
	 *      <tt>maxIdle</tt>, the oldest idle instance in the pool is evicted and destroyed.
	 * </li>
	 * </ul>
	 *
	 */
	public synchronized void returnObject(Object key, Object obj) throws Exception
	{
		activeCount--;// this thread give back an object
		if (factory == null || factory.validateObject(key, obj))
		{
			try
			{
				if (factory != null) factory.passivateObject(key, obj);
				PoolEntry entry = new PoolEntry();

				entry.setValue(obj);
				entry.setKey(key);

				entry.setPrev(sentinel);
				entry.setNext(sentinel.getNext());
				sentinel.getNext().setPrev(entry);
				sentinel.setNext(entry);// now I'm the first one idle

				// the entries of one key are chained from the newest to the oldest,
				// so the oldest free object of the key partition is at the end
				PoolEntry lastByKey = (PoolEntry)entriesByKey.get(key);
				entry.setPrevByKey(null); // entry is the newest, nothing before it
				entry.setNextByKey(lastByKey);

				if (lastByKey != null)
				{
					lastByKey.setPrevByKey(entry);
				}
				entriesByKey.put(key, entry);// at the end we want to find this one first

				idleCount++;
			}
			catch (Exception e)
			{
				factory.destroyObject(key, obj); // an exception occurred so this object is invalid
				return;
			}

			// if there are too many, destroy the oldest
			if (idleCount <= maxIdle)
			{
				return;
			}
			PoolEntry old = sentinel.getPrev();// from the oldest
			sentinel.setPrev(old.getPrev());
			sentinel.getPrev().setNext(sentinel);

			if (old.getPrevByKey() == null)
			{
				entriesByKey.remove(old.getKey());
				if (TransactionConnection.counter != 0) old.getPrevByKey().setNextByKey(null);
			}
			else
			{
				old.getPrevByKey().setNextByKey(null);
			}

			idleCount--;

			if (factory == null)
			{
				return;
			}

			factory.destroyObject(old.getKey(), old.getValue());
			if (TransactionConnection.counter == 0)
			{
				return;
			}
		}
		// this object will be invalidated
		if (factory != null) factory.destroyObject(key, obj);
	}

	public synchronized void invalidateObject(Object key, Object obj) throws Exception
	{
		activeCount--;
		if (factory != null) factory.destroyObject(key, obj);
		notifyAll(); // the active count has dropped
	}

	public void addObject(Object key) throws Exception
	{
		Object obj = factory.makeObject(key);
		synchronized (this)
		{
			activeCount++;
			returnObject(key, obj);
		}
	}

	/**
	 * Return the number of instances
	 * currently idle in this pool.
	 */
	public int getNumIdle()
	{
		return idleCount;
	}

	/**
	 * Return the number of instances
	 * currently borrowed from this pool.
	 */
	public int getNumActive()
	{
		return activeCount;
	}

	/**
	 * Not supported
	 */
	public int getNumActive(Object key) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported
	 */
	public synchronized int getNumIdle(Object key) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Destroys any objects sitting idle in the pool.
	 */
	public synchronized void clear()
	{
		PoolEntry current = sentinel;
		while (true)
		{
			current = current.getNext();
			if (current == sentinel)
			{
				break;
			}
			try
			{
				factory.destroyObject(current.getKey(), current.getValue());
			}
			catch (Exception e)
			{
				// ignore error, keep destroying the rest
			}
		}
		// drop the destroyed entries from the pool
		sentinel.setNext(sentinel);
		sentinel.setPrev(sentinel);
		entriesByKey.clear();
		idleCount = 0;
	}

	/**
	 * Clears the specified pool, removing all pooled instances
	 * corresponding to the given <i>key</i>.
	 *
	 * @param key the key to clear
	 */
	public synchronized void clear(Object key)
	{
		PoolEntry current = (PoolEntry)entriesByKey.remove(key);
		while (true)
		{
			if (current == null)
			{
				break;
			}

			current.getPrev().setNext(current.getNext());
			current.getNext().setPrev(current.getPrev());
			try
			{
				factory.destroyObject(key, current.getValue());// ignore exception
			}
			catch (Exception e)
			{
			}

			idleCount--;

			current = current.getNextByKey();
		}
	}

	/**
	 * Close this pool, and free any resources associated with it.
	 *
	 * @throws Exception passed through from {@link #clear}.
	 */
	public synchronized void close() throws Exception
	{
		clear();
		sentinel = null;
		entriesByKey = null;
		factory = null;
	}

	/**
	 * Set the factory I use to create new instances.
	 * You must call this method before the pool can be successfully used.
	 *
	 * @param factory the <tt>KeyedPoolableObjectFactory</tt> I should use to create new instances.
	 * @throws IllegalStateException if there are borrowed objects.
 	 */
	public synchronized void setFactory(KeyedPoolableObjectFactory factory) throws IllegalStateException
	{
		if (getNumActive() > 0)
		{
			throw new IllegalStateException(STRINGS[3]);
		}
		clear();
		this.factory = factory;
	}

	/**
	* Get a string form of this linked list.
	* @return a string form of this linked list.
	*/
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		PoolEntry current = sentinel;
		buf.append(STRINGS[0]);
		while (true)
		{
			// advance to next entry
			current = current.getNext();
			if (current == sentinel)
			{
				break;
			}
			buf.append(STRINGS[2]).append(current.getKey()).append("").append(current.getValue()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		buf.append(STRINGS[1]);
		return buf.toString();
	}



	/**
	 * My <i>Entry</i>.
	 * Instances of this class are used to allow the pool to maintain lists of objects.
	 */
	protected class PoolEntry
	{
		private Object key = null;
		private Object value = null;
		private PoolEntry prev = null;
		private PoolEntry next = null;
		/** links all pool entries with the same key */
		private PoolEntry nextSameKey = null;
		private PoolEntry prevSameKey = null;

		void setPrev(PoolEntry v)
		{
			prev = v;
		}
		void setNext(PoolEntry v)
		{
			next = v;
		}

		void setNextByKey(PoolEntry v)
		{
			nextSameKey = v;
		}

		PoolEntry getNextByKey()
		{
			return nextSameKey;
		}

		void setPrevByKey(PoolEntry v)
		{
			prevSameKey = v;
		}

		PoolEntry getPrevByKey()
		{
			return prevSameKey;
		}

		PoolEntry getPrev()
		{
			return prev;
		}
		PoolEntry getNext()
		{
			return next;
		}
		void setValue(Object v)
		{
			value = v;
		}
		Object getValue()
		{
			return value;
		}
		void setKey(Object v)
		{
			key = v;
		}
		Object getKey()
		{
			return key;
		}
	}



	private static final String[] STRINGS = new String[] { decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), };//$NON-NLS-1$

	/**
	 * Turns an encoded string literal back into its text.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0 :
					mask = 7;
					break;
				case 1 :
					mask = 86;
					break;
				case 2 :
					mask = 82;
					break;
				case 3 :
					mask = 75;
					break;
				default :
					mask = 95;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
