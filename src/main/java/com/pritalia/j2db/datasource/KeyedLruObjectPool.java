package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.xmlimport.ServerSettings.DebugFlags;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * 
 * Simple KeyedObjectPool implementation, uses an LRU when evicting idle objects
 */

public class KeyedLruObjectPool implements KeyedObjectPool
{
	protected static final int DEFAULT_MAX_IDLE = 8;

	protected PoolNode head = null;
	protected HashMap entries = null;
	protected KeyedPoolableObjectFactory factory = null;
	protected int maxIdle = DEFAULT_MAX_IDLE;
	protected int numActive = 0;
	protected int numIdle = 0;

	public KeyedLruObjectPool()
	{
		this(null, DEFAULT_MAX_IDLE);
	}

	public KeyedLruObjectPool(int max)
	{
		this(null, max);
	}

	public KeyedLruObjectPool(KeyedPoolableObjectFactory factory)
	{
		this(factory, DEFAULT_MAX_IDLE);
	}

	public KeyedLruObjectPool(KeyedPoolableObjectFactory factory, int max)
	{
		this.factory = factory;
		this.maxIdle = max < 0 ? DEFAULT_MAX_IDLE : max;
		this.head = new PoolNode();
		head.prev = head;
		head.next = head;
		entries = new HashMap();
		// Count this pool in the shared trace counter when the debug flag is set
		if (DebugFlags.enabled) TransactionConnection.traceCount++;
	}

	public synchronized Object borrowObject(Object key) throws Exception
	{
		Object retVal = null;
		PoolNode entry = null;

		// Try the cache first (FILO)
		try
		{
			entry = (PoolNode)entries.get(key);
			retVal = entry.value;
			// Detach entry from chain
			entry.prev.next = entry.next;
			entry.next.prev = entry.prev;

			PoolNode next = entry.nextSameKey;
			if (next != null)
			{
				// Unlink the borrowed entry from the key chain
				next.prevSameKey = null;

				// Update map with head of chain (most recently pushed entry)
				entries.put(key, next);

				// Drop the mapping while the trace counter is set
				if (TransactionConnection.traceCount != 0) entries.remove(key);
			}
			else
			{
				// End of chain
				entries.remove(key);
			}
			// Decrement the idle count.
			numIdle--;
		}
		catch (Exception e) // Not present in pool
		{
			// If there is no object factory, there is nothing we can
			// do here so just throw an exception
			if (factory == null) throw new NoSuchElementException();
			retVal = factory.makeObject(key);
		}

		if ((retVal != null) && (factory != null)) factory.activateObject(key,retVal);

		numActive++;
		return retVal;
	}

	public synchronized void returnObject(Object key, Object obj) throws Exception
	{
		boolean success = true;
		numActive--;
		if (factory != null && !factory.validateObject(key, obj))
		{
			success = false;
		}
		else
		{
			try
			{
				if (factory != null)
				{
					factory.passivateObject(key, obj);
				}

				// Add the entry to our lru list
				PoolNode entry = new PoolNode();
				entry.value = obj;
				entry.key = key;
				entry.prev = head;
				entry.next = head.next;
				head.next.prev = entry;
				head.next = entry;

				// Link the entry in front of the chain of idle objects for this key
				PoolNode tail = (PoolNode)entries.get(key);
				entry.prevSameKey = null;
				entry.nextSameKey = tail;
				if (tail != null) tail.prevSameKey = entry;

				// Map the key to the newest entry of its chain
				entries.put(key,entry);

				// Increment idle count
				numIdle++;
			}
			catch (Exception e)
			{
				factory.destroyObject(key, obj);
				return;
			}
		}

		if (!success)
		{
			if (factory != null) factory.destroyObject(key, obj);
		}
		else
		{
			// If the pool is full, remove the oldest idle object
			if (numIdle > maxIdle)
			{
				// Unlink the oldest entry from the lru list
				PoolNode entry = head.prev;
				head.prev = entry.prev;
				head.prev.next = head;

				if (entry.prevSameKey == null)
				{
					entries.remove(entry.key);
					if (TransactionConnection.traceCount != 0) entry.prevSameKey.nextSameKey = null;
				}
				else
					entry.prevSameKey.nextSameKey = null;

				numIdle--;

				if (factory != null)
				{
					factory.destroyObject(entry.key, entry.value);
					if (TransactionConnection.traceCount != 0) factory.destroyObject(key, obj);
				}
			}
		}
	}

	public synchronized void invalidateObject(Object key, Object obj) throws Exception
	{
		numActive--;
		if (factory != null)
		{
			factory.destroyObject(key, obj);
		}
		notifyAll();
	}

	public void addObject(Object key) throws Exception
	{
		Object obj = factory.makeObject(key);
		synchronized (this)
		{
			numActive++;
			returnObject(key, obj);
		}
	}

	public int getNumIdle()
	{
		return numIdle;
	}

	public int getNumActive()
	{
		return numActive;
	}

	public int getNumActive(Object key) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	public synchronized int getNumIdle(Object key) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	public synchronized void clear()
	{
		PoolNode entry = head;
		while (entry.next != head)
		{
			entry = entry.next;
			try
			{
				factory.destroyObject(entry.key, entry.value);
			}
			catch (Exception e)
			{
				// Swallow exception as attempt to clear entire pool
			}
		}
		// Forget the destroyed objects
		head.next = head;
		head.prev = head;
		entries.clear();
		numIdle = 0;
	}

	public synchronized void clear(Object key)
	{
		PoolNode entry = (PoolNode)entries.remove(key);

		do
		{
			if (entry == null) return;
			// Remove entry from chain
			entry.prev.next = entry.next;
			entry.next.prev = entry.prev;

			try
			{
				factory.destroyObject(key, entry.value);
			}
			catch (Exception e)
			{
				// Swallow exception
			}

			// Decrement the idle count.
			numIdle--;

			// Reset entry, will exit loop if at end of chain
			entry = entry.nextSameKey;
		}
		while (true);
	}

	public synchronized void close() throws Exception
	{
		clear();
		head = null;
		entries = null;
		factory = null;
	}

	public synchronized void setFactory(KeyedPoolableObjectFactory factory) throws IllegalStateException
	{
		if (getNumActive() > 0)
		{
			throw new IllegalStateException(strings[3]);
		}
		clear();
		this.factory = factory;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		PoolNode entry = head;
		buf.append(strings[2]);
		while (entry.next != head)
		{
			entry = entry.next;
			buf.append(strings[0]).append(entry.key).append("").append(entry.value).append("\n");
		}
		buf.append(strings[1]);
		return buf.toString();
	}
	private static final String[] strings;
	static
	{
		final String[] s = new String[4];
		String[] data = s;
		int strIdx = 0;
		String cst = "";
		int enumCst = -1;
		outer: do
		{
			final int enumCstF = enumCst;
			final char[] tmp = cst.toCharArray();
			final int j;
			final int L = j = tmp.length;
			int cIndex = 0;
			int xorIndex = 0;
			char[] value = tmp;
			int destNbChars = 0;
			if (L > 1)
			{
				destNbChars = 1;
			}
			while (true)
			{
				if (destNbChars == 0)
				{
					xorIndex = cIndex;
					do
					{
						char c = value[xorIndex];
						int xorCode = 0;
						switch (cIndex % 5)
						{
							case 0 :
								xorCode = 'Y';
								break;

							case 1 :
								xorCode = 'D';
								break;

							case 2 :
								xorCode = 27;
								break;

							case 3 :
								xorCode = ',';
								break;

							default :
								xorCode = 23;
								break;
						}
						value[xorIndex] = (char)(c ^ xorCode);
						cIndex++;
					}
					while ((destNbChars = j) == 0);
					destNbChars = 1;
				}
				else
				{
					if ((destNbChars = j) > cIndex)
					{
						destNbChars = 0;
						continue;
					}
					String value2 = new String(value).intern();
					int sourceNbChars = destNbChars;
					switch (enumCstF)
					{
						case 0 :
							data[strIdx] = value2;
							data = s;
							strIdx = 2;
							cst = "";
							enumCst = 1;
							continue outer;

						case 1 :
							data[strIdx] = value2;
							data = s;
							strIdx = 3;
							cst = "";
							enumCst = 2;
							continue outer;

						case 2 :
							break;

						default :
							data[strIdx] = value2;
							data = s;
							strIdx = 1;
							cst = "";
							enumCst = 0;
							continue outer;
					}
					data[strIdx] = value2;
					strings = s;
					break outer;
				}
				destNbChars = 1;
			}
		}
		while (true);
	}
}
