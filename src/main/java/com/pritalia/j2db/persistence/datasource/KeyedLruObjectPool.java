package com.pritalia.j2db.persistence.datasource;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * A <code>KeyedObjectPool</code> implementation that hands out the most
 * recently returned object for a key, and destroys the least recently
 * used objects when more than the maximum number of idle objects are held.
 * 
 */
public class KeyedLruObjectPool implements KeyedObjectPool
{
    protected static final int DEFAULT_MAX_IDLE = 8;

    //-------------------------------------------------------------- properties
    /** Sentinel of the doubly linked list of idle entries, oldest first. */
    protected LruEntry sentinel;

    /** This pool's entries keyed by key value. */
    protected HashMap entriesByKey;

    /** This pool's factory. */
    protected KeyedPoolableObjectFactory objectFactory;

    /** This pool's maximum number of idle objects. */
    protected int maxIdle;

    /** This pool's current number of active objects. */
    protected int numActive;

    /** This pool's current number of idle objects. */
    protected int numIdle;

    /**
     * Initialize a new pool with a null factory
     * and {@link #DEFAULT_MAX_IDLE} maximum idle instances.
     */
    public KeyedLruObjectPool() {
        this(null, DEFAULT_MAX_IDLE);
    }

    /**
     * Initialize a new pool with a null factory
     * and the specified maximum number of idle instances.
     * @param maxIdle the maximum number of idle instances
     */
    public KeyedLruObjectPool(int maxIdle) {
        this(null, maxIdle);
    }

    /**
     * Initialize a pool using the specified factory
     * and {@link #DEFAULT_MAX_IDLE} maximum idle instances.
     * @param factory the factory for this pool to use
     */
    public KeyedLruObjectPool(KeyedPoolableObjectFactory factory) {
        this(factory, DEFAULT_MAX_IDLE);
    }

    /**
     * Initialize a pool using the specified factory and maximum number of idle
     * instances.
     * @param factory the factory for this pool to use
     * @param maxIdle the maximum number of idle instances
     */
    public KeyedLruObjectPool(KeyedPoolableObjectFactory factory, int maxIdle) {
        this.objectFactory = null;
        this.maxIdle = DEFAULT_MAX_IDLE;
        this.numActive = 0;
        this.numIdle = 0;

        this.objectFactory = factory;
        this.maxIdle = (maxIdle < 0 ? DEFAULT_MAX_IDLE : maxIdle);

        this.sentinel = new LruEntry(this, null);
        this.sentinel.previous = this.sentinel.next = this.sentinel;

        this.entriesByKey = new HashMap();
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#borrowObject(java.lang.Object)
     */
    public synchronized Object borrowObject(Object key) throws Exception {
        Object obj = null;

        try {
            LruEntry entry = (LruEntry)this.entriesByKey.get(key);

            obj = entry.value;

            entry.next.previous = entry.previous;
            entry.previous.next = entry.next;

            LruEntry preventry = entry.olderSameKey;
            if (preventry != null) {
                preventry.newerSameKey = null;
                this.entriesByKey.put(key, preventry);
            }
            else {
                this.entriesByKey.remove(key);
            }
            this.numIdle--;
        }
        catch(Exception e) {
            if (null == this.objectFactory) {
                throw new NoSuchElementException();
            }

            obj = this.objectFactory.makeObject(key);
        }

        if (null != obj && null != this.objectFactory) {
            this.objectFactory.activateObject(key, obj);
        }

        ++this.numActive;

        return obj;
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#returnObject(java.lang.Object, java.lang.Object)
     */
    public synchronized void returnObject(Object key, Object obj) throws Exception {
        --this.numActive;

        if (null == this.objectFactory || this.objectFactory.validateObject(key, obj)) {
            boolean success = true;
            try {
                if (null != this.objectFactory) {
                    this.objectFactory.passivateObject(key, obj);
                }

                final LruEntry entry = new LruEntry(this, null);

                entry.value = obj;
                entry.key = key;
                entry.next = this.sentinel;
                entry.previous = this.sentinel.previous;

                this.sentinel.previous.next = entry;
                this.sentinel.previous = entry;

                LruEntry preventry = (LruEntry)this.entriesByKey.get(key);

                entry.newerSameKey = null;
                entry.olderSameKey = preventry;
                if (preventry != null) {
                    preventry.newerSameKey = entry;
                }

                this.entriesByKey.put(key, entry);

                this.numIdle++;
            }
            catch(Exception e) {
                success = false;
            }

            if (!success) {
                this.objectFactory.destroyObject(key, obj);

                return;
            }

            if (this.numIdle > this.maxIdle) {
                final LruEntry entry = this.sentinel.next;

                this.sentinel.next = entry.next;
                entry.next.previous = this.sentinel;

                if (entry.newerSameKey == null) {
                    this.entriesByKey.remove(entry.key);
                }
                else {
                    entry.newerSameKey.olderSameKey = null;
                }
                --this.numIdle;

                if (null != this.objectFactory) {
                    this.objectFactory.destroyObject(entry.key, entry.value);
                }
            }
        }
        else {
            if (null != this.objectFactory) {
                this.objectFactory.destroyObject(key, obj);
            }
        }
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#invalidateObject(java.lang.Object, java.lang.Object)
     */
    public synchronized void invalidateObject(Object key, Object obj) throws Exception {
        --this.numActive;

        if (null != this.objectFactory) {
            this.objectFactory.destroyObject(key, obj);
        }

        this.notifyAll();
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#addObject(java.lang.Object)
     */
    public void addObject(Object key) throws Exception {
        Object obj = this.objectFactory.makeObject(key);

        synchronized(this) {
            ++this.numActive;
            returnObject(key, obj);
        }
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#getNumIdle()
     */
    public int getNumIdle() {
        return numIdle;
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#getNumActive()
     */
    public int getNumActive() {
        return numActive;
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#getNumActive(java.lang.Object)
     */
    public int getNumActive(Object arg0) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#getNumIdle(java.lang.Object)
     */
    public synchronized int getNumIdle(Object arg0) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#clear()
     */
    public synchronized void clear() {
        // destroy each idle object, newest first
        for (LruEntry entry = this.sentinel; entry.previous != this.sentinel;) {
            entry = entry.previous;

            try {
                this.objectFactory.destroyObject(entry.key, entry.value);
            }
            catch(Exception e) {}
        }
        // drop the destroyed entries from the pool
        this.sentinel.previous = this.sentinel.next = this.sentinel;
        this.entriesByKey.clear();
        this.numIdle = 0;
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#clear(java.lang.Object)
     */
    public synchronized void clear(Object key) {
        LruEntry entry = (LruEntry)this.entriesByKey.remove(key);

        while (entry != null) {
            entry.next.previous = entry.previous;
            entry.previous.next = entry.next;

            // destroy object
            try {
                this.objectFactory.destroyObject(key, entry.value);
            }
            catch(Exception e) {}

            --this.numIdle;

            entry = entry.olderSameKey;
        }
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#close()
     */
    public synchronized void close() throws Exception {
        clear();

        this.sentinel = null;
        this.entriesByKey = null;
        this.objectFactory = null;
    }

    /**
     * @see org.apache.commons.pool.KeyedObjectPool#setFactory(org.apache.commons.pool.KeyedPoolableObjectFactory)
     */
    public synchronized void setFactory(KeyedPoolableObjectFactory factory) throws IllegalStateException {
        if (0 < getNumActive()) {
            throw new IllegalStateException(strings[3]);
        }

        // destroy the idle objects
        clear();

        // set the new factory
        this.objectFactory = factory;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(strings[2]);

        for(LruEntry entry = this.sentinel; entry.previous != this.sentinel;) {
            entry = entry.previous;

            buf.append(strings[0])
               .append(entry.key)
               .append("") //$NON-NLS-1$
               .append(entry.value)
               .append("\n"); //$NON-NLS-1$
        }

        buf.append(strings[1]);

        return buf.toString();
    }


	private static final String strings[];

	static
	{
		String tmp[] = new String[4];
		tmp[0] = decode("");
		tmp[1] = decode("");
		tmp[2] = decode("");
		tmp[3] = decode("");
		strings = tmp;
	}

	// decrypt encrypted string
	private static String decode(String s)
	{
		int[] param = {56, 117, 48, 31, 8};
		char[] c = s.toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] = (char) (c[i] ^ param[i % 5]);
		}
		return new String(c).intern();
	}
}
