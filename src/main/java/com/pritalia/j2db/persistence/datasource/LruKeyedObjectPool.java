/*
 * Keyed object pool that keeps idle objects in a circular doubly linked list ordered by return
 * time, with the oldest entry just after the sentinel head. A map points each key at its most
 * recently returned entry, whose nextInKey chain leads to older entries for that key. borrowObject
 * takes the newest idle object for the key, or asks the factory for a new one on a miss.
 * returnObject validates, passivates and appends the object, then evicts the least recently
 * returned entry across all keys once numIdle exceeds maxIdle.
 */
package com.pritalia.j2db.persistence.datasource;

import com.pritalia.j2db.persistence.AbstractBase;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class LruKeyedObjectPool implements KeyedObjectPool
{
	protected final static int DEFAULT_MAX_IDLE = 8;
	protected PoolEntry head = null;
	protected HashMap objectMap = null;
	protected KeyedPoolableObjectFactory factory = null;
	protected int maxIdle = DEFAULT_MAX_IDLE;
	protected int numActive = 0;
	protected int numIdle = 0;

	public LruKeyedObjectPool()
	{
		this((KeyedPoolableObjectFactory)null, DEFAULT_MAX_IDLE);
	}

	public LruKeyedObjectPool(int maxIdleCount)
	{
		this((KeyedPoolableObjectFactory)null, maxIdleCount);
	}

	public LruKeyedObjectPool(KeyedPoolableObjectFactory f)
	{
		this(f, DEFAULT_MAX_IDLE);
	}

	public LruKeyedObjectPool(KeyedPoolableObjectFactory f, int maxIdleCount)
	{
		factory = f;
		// A negative limit falls back to eight; zero is accepted, in which case each returned
		// object is evicted right after being appended.
		maxIdle = (maxIdleCount < 0 ? DEFAULT_MAX_IDLE : maxIdleCount);
		// The sentinel links to itself, so an empty pool has head.next == head and insert or
		// unlink needs no null checks.
		head = new PoolEntry(this, null);
		head.prev = head.next = head; // circular list
		objectMap = new HashMap();
		if (AbstractBase.flowFlag)
		{
			TransactionConnection.flowFlag = !TransactionConnection.flowFlag;
		}
	}

	public synchronized Object borrowObject(Object key)
		throws Exception
	{
		Object ret = null;

		try
		{
			// For a key with no idle entry, get returns null and the dereference below throws,
			// which the catch treats as a miss.
			PoolEntry en = (PoolEntry)objectMap.get(key);
			ret = en.value;
			// Unlink from the LRU list; because the map holds the newest entry for the key,
			// borrowing is last-in first-out per key.
			en.next.prev = en.prev;
			en.prev.next = en.next;

			// Promote the next older entry for this key to chain head, or drop the key when this
			// was its last idle object.
			PoolEntry entryForSubsequentValues = en.nextInKey;
			if (entryForSubsequentValues != null)
			{
				entryForSubsequentValues.prevInKey = null;
				objectMap.put(key, entryForSubsequentValues);
				if (TransactionConnection.flowFlag)
				{
					objectMap.remove(key);
				}
			}
			else
			{
				objectMap.remove(key);
			}
			numIdle--;
		}
		catch (Exception e)
		{
			// Without a factory a miss cannot be satisfied, so the caller gets
			// NoSuchElementException.
			if (null == factory)
			{
				throw (new NoSuchElementException());
			}
			ret = factory.makeObject(key);
		}

		// Both reused and newly made objects are activated, and every successful borrow counts
		// toward numActive.
		if (null != ret && null != factory)
		{
			factory.activateObject(key, ret);
		}

		numActive++;
		return ret;
	}

	public synchronized void returnObject(Object key, Object obj)
		throws Exception
	{
		// Decrement first: the object leaves the active count whether it ends up pooled or
		// destroyed.
		numActive--;
		// only valid objects go back to the pool
		if (null == factory || factory.validateObject(key, obj))
		{
			try
			{ // if passivation fails, destroy the object immediately
				if (null != factory)
				{
					factory.passivateObject(key, obj);
				}
				PoolEntry en = new PoolEntry(this, null);
				en.value = obj;
				en.key = key;

				// Insert just before the sentinel, making this the newest entry in LRU order.
				en.next = head;
				en.prev = head.prev;
				head.prev.next = en;
				head.prev = en;

				// Push onto the front of the key's chain so the map keeps pointing at the newest
				// entry for the key.
				PoolEntry existingEntryForKey = (PoolEntry)objectMap.get(key);
				en.prevInKey = null;
				en.nextInKey = existingEntryForKey;
				if (existingEntryForKey != null)
				{
					existingEntryForKey.prevInKey = en;
				}
				objectMap.put(key, en);

				numIdle++;
			}
			catch (Exception e)
			{
				// Failed passivation destroys the object instead of pooling it; numIdle is
				// unchanged because its increment is the try's last step.
				factory.destroyObject(key, obj);
				return;
			}
			// Over the limit, head.next is evicted as the least recently returned entry of any
			// key. Example: with maxIdle 8, a ninth idle object makes numIdle 9, so the oldest one
			// is destroyed and numIdle returns to 8.
			if (numIdle <= maxIdle) return;

			PoolEntry en = head.next;
			head.next = en.next;
			head.next.prev = head;
			// The oldest entry is the tail of its key chain; if it is also the chain head it is
			// the key's only entry and the key is removed, otherwise the newer sibling's link to
			// it is cut.
			if (en.prevInKey == null)
			{
				objectMap.remove(en.key);
				if (TransactionConnection.flowFlag)
				{
					en.prevInKey.nextInKey = null;
				}
			}
			else
			{
				en.prevInKey.nextInKey = null;
			}
			numIdle--;
			if (null != factory)
			{
				factory.destroyObject(en.key, en.value);
			}
			if (!TransactionConnection.flowFlag) return;
		}
		// Objects rejected by validateObject are destroyed rather than pooled.
		if (null != factory)
		{
			factory.destroyObject(key, obj);
		}
	}

	public synchronized void invalidateObject(Object key, Object obj)
		throws Exception
	{
		// Invalidated objects leave the active count and are destroyed, never re-entering the idle
		// list.
		numActive--;
		if (null != factory)
		{
			factory.destroyObject(key, obj);
		}
		// Do not add obj back to the available pool
		this.notifyAll();
	}

	public void addObject(Object key)
		throws Exception
	{
		// The object is made outside the lock; numActive is raised first so returnObject's
		// decrement leaves the active count unchanged.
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

	public int getNumActive(Object key)
		throws UnsupportedOperationException
	{
		// Per-key counts are not tracked, so both per-key getters throw.
		throw new UnsupportedOperationException();
	}

	public synchronized int getNumIdle(Object key)
		throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	public synchronized void clear()
	{
		// Walk backwards from the newest entry destroying each idle object, ignoring destroy
		// failures, then reset both structures wholesale.
		PoolEntry en = head;
		while (en.prev != head)
		{
			en = en.prev;
			try
			{
				factory.destroyObject(en.key, en.value);
			}
			catch (Exception e)
			{
				// ignored
				if (TransactionConnection.flowFlag) break;
			}
		}
		// drop the destroyed entries from the pool
		head.prev = head.next = head;
		objectMap.clear();
		numIdle = 0;
	}

	public synchronized void clear(Object key)
	{
		// Removing the map entry yields the key's newest entry; the loop follows nextInKey,
		// unlinking each from the LRU list before destroying it.
		PoolEntry en = (PoolEntry)objectMap.remove(key);
		while (en != null)
		{
			en.next.prev = en.prev;
			en.prev.next = en.next;
			try
			{
				factory.destroyObject(key, en.value);
			}
			catch (Exception e)
			{
				// ignored
			}
			numIdle--;
			en = en.nextInKey;
			if (TransactionConnection.flowFlag) break;
		}
	}

	public synchronized void close()
		throws Exception
	{
		clear();
		// After close, head and objectMap are null, so the pool cannot be reused.
		head = null;
		objectMap = null;
		factory = null;
	}

	public synchronized void setFactory(KeyedPoolableObjectFactory f)
		throws IllegalStateException
	{
		// The factory may be replaced only while nothing is borrowed; idle objects made by the old
		// factory are destroyed first.
		if (0 < getNumActive())
		{
			throw new IllegalStateException(strings[3]);
		}
		clear();
		factory = f;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		// Entries are listed newest to oldest by walking prev from the sentinel.
		PoolEntry en = head;
		buf.append(strings[2]);
		while (en.prev != head)
		{
			en = en.prev;
			buf.append(strings[1]).append(en.key).append("").append(en.value).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			if (TransactionConnection.flowFlag) break;
		}
		buf.append(strings[0]);

		return buf.toString();
	}
	private static final String strings[] = new String[] { "".intern(), "".intern(), "".intern(), "".intern() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
}
