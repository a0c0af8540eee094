/*
 * Keeps idle objects per key for reuse and evicts the least recently returned ones once more than
 * maxIdle are idle across all keys. Every idle object sits in a PoolEntry on one circular doubly
 * linked list anchored at the sentinel, with the newest just after it. The same entry is also on a
 * per-key chain, and objectMap holds that chain's newest entry. borrowObject hands out the newest
 * idle entry of a key or has the factory make one, and returnObject validates, passivates and
 * files the object back at the front before any eviction. List, map and counter updates happen
 * under the pool's monitor, and the optional factory gets the make, activate, passivate, validate
 * and destroy calls.
 */
package com.pritalia.j2db.datasource;

import com.pritalia.j2db.server.ServerState.Flags;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class LruKeyedObjectPool implements KeyedObjectPool {
    /**
     * Used whenever the constructor is given a negative maxIdle.
     */
    protected static final int DEFAULT_MAX_IDLE = 8;

    /**
     * Head of the circular list that holds no object; sentinel.next is the most recently returned
     * entry and sentinel.prev the oldest.
     */
    protected PoolEntry sentinel = null;
    /**
     * Maps each key to its newest idle entry; older entries of that key are reached through
     * prevKey.
     */
    protected HashMap objectMap = null;
    protected KeyedPoolableObjectFactory factory = null;
    /**
     * Limit on idle entries summed over all keys, not per key.
     */
    protected int maxIdle = DEFAULT_MAX_IDLE;
    /**
     * Counts objects handed out and not yet returned or invalidated.
     */
    protected int numActive = 0;
    protected int numIdle = 0;

    private static final String[] strings;

    public LruKeyedObjectPool() {
        this(null, DEFAULT_MAX_IDLE);
    }

    public LruKeyedObjectPool(int maxIdle) {
        this(null, maxIdle);
    }

    public LruKeyedObjectPool(KeyedPoolableObjectFactory factory) {
        this(factory, DEFAULT_MAX_IDLE);
    }

    public LruKeyedObjectPool(KeyedPoolableObjectFactory factory,
        int maxIdle) {
        boolean tracing = TransactionConnection.traceEnabled;

        this.factory = factory;
        // Zero is kept, so a pool with maxIdle 0 destroys each returned object right away because
        // numIdle 1 already exceeds it.
        this.maxIdle = maxIdle < 0 ? DEFAULT_MAX_IDLE : maxIdle;

        // Initialize the double linked list.
        sentinel = new PoolEntry(this, null);
        // A sentinel pointing at itself is the empty list, so insertion and removal never need
        // null checks.
        sentinel.setPrev(sentinel);
        sentinel.setNext(sentinel);

        // Initialize the objectMap.
        objectMap = new HashMap();

        if (Flags.state != 0) {
            TransactionConnection.traceEnabled = !tracing;
        }
    }

    /**
     * Reuses the newest idle object of the key, so a key's idle objects come back in reverse order
     * of return.
     */
    public synchronized Object borrowObject(Object key) throws Exception {
        Object obj = null;
        try {
            // borrow object if present
            PoolEntry cursor = (PoolEntry)objectMap.get(key);
            // For an unknown key cursor is null and this call throws NullPointerException, which
            // the catch below turns into a new object or NoSuchElementException.
            obj = cursor.getObject();

            // Unlinks the entry from the recency list by joining its two neighbours.
            cursor.getPrev().setNext(cursor.getNext());
            cursor.getNext().setPrev(cursor.getPrev());

            // The next older entry of the key becomes the map's head, and with none left the key
            // is dropped.
            cursor = cursor.getPrevKey();
            if (cursor != null) {
                // Clearing nextKey makes the new head end the chain toward newer entries, which
                // eviction relies on.
                cursor.nextKey = null;
                objectMap.put(key, cursor);
                if (TransactionConnection.traceEnabled) {
                    objectMap.remove(key);
                }
            }
            else
                objectMap.remove(key);
            numIdle--;
        }
        catch (Exception e) // get one if none
        {
            if (factory == null) {
                throw new NoSuchElementException();
            }
            else {
                obj = factory.makeObject(key);
            }
        }
        // A reused object and a freshly made one are both activated before being handed out.
        if (obj != null && factory != null) {
            factory.activateObject(key, obj);
        }
        numActive++;
        return obj;
    }

    /**
     * numActive drops first, so an object that fails validation is destroyed and no longer counted
     * anywhere.
     */
    public synchronized void returnObject(Object key, Object obj) throws Exception {
        boolean tracing = TransactionConnection.traceEnabled;
        numActive--;
        if (factory != null && !factory.validateObject(key, obj)) {
            factory.destroyObject(key, obj);
            return;
        }
        try {
            if (factory != null) {
                factory.passivateObject(key, obj);
            }

            // enter object to pool
            PoolEntry cursor = new PoolEntry(this, null);
            // The new entry goes right after the sentinel, which makes it the most recent entry
            // overall and the newest of its key.
            cursor.setObject(obj);
            cursor.setKey(key);
            cursor.setPrev(sentinel);
            cursor.setNext(sentinel.getNext());
            sentinel.getNext().setPrev(cursor);
            sentinel.setNext(cursor);
            // The previous head of the key becomes the older neighbour in the key chain.
            PoolEntry last = (PoolEntry)objectMap.get(key);
            cursor.nextKey = null;
            cursor.prevKey = last;
            if (last != null) {
                last.nextKey = cursor;
            }
            objectMap.put(key, cursor);
            numIdle++;
        }
        catch (Exception e) {
            // If passivation or insertion fails, the object is destroyed instead of pooled.
            factory.destroyObject(key, obj);
            return;
        }

        // Example: with maxIdle 8 the ninth idle object makes numIdle 9, so one entry, the oldest,
        // is evicted and numIdle returns to 8.
        if (numIdle <= maxIdle) {
            return;
        }
        // evict the least recently returned entry
        PoolEntry cursor = sentinel.getPrev();
        // sentinel.prev is the least recently returned entry of any key.
        sentinel.setPrev(cursor.getPrev());
        sentinel.getPrev().setNext(sentinel);
        // The oldest entry overall lacks a newer entry of its key only when it is that key's
        // single idle entry, so the key leaves the map.
        if (cursor.getNextKey() == null) {
            objectMap.remove(cursor.getKey());
            if (tracing) cursor.getNextKey().prevKey = null;
        }
        else cursor.getNextKey().prevKey = null; // unlink from the newer entry of the same key
        numIdle--;
        if (factory == null) {
            return;
        }
        // The evicted object is destroyed only when a factory exists; without one it is simply
        // dropped.
        factory.destroyObject(cursor.getKey(), cursor.getObject());
        if (!tracing) {
            return;
        }
        if (factory != null) {
            factory.destroyObject(key, obj);
        }
    }

    /**
     * The object is not pooled; notifyAll wakes threads waiting on this pool's monitor.
     */
    public synchronized void invalidateObject(Object key, Object obj) throws Exception {
        numActive--;
        if (factory != null) {
            factory.destroyObject(key, obj);
        }
        notifyAll();
    }

    /**
     * Requires a factory. The object is made outside the lock, and numActive is raised first so
     * the decrement in returnObject leaves the active count unchanged.
     */
    public void addObject(Object key) throws Exception {
        Object obj = factory.makeObject(key);
        synchronized (this) {
            numActive++;
            returnObject(key, obj);
        }
    }

    /**
     * Reads the counter without taking the lock.
     */
    public int getNumIdle() {
        return numIdle;
    }

    public int getNumActive() {
        return numActive;
    }

    /**
     * Per-key counts are not tracked, and both per-key getters throw
     * UnsupportedOperationException.
     */
    public int getNumActive(Object key) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public synchronized int getNumIdle(Object key) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Destroys the idle objects, ignoring destroy failures, then empties the list and the map;
     * numActive is left as it is.
     */
    public synchronized void clear() {
        boolean tracing = TransactionConnection.traceEnabled;
        PoolEntry cursor = sentinel;
        if (tracing || cursor.getNext() != sentinel) {
            do {
                cursor = cursor.getNext();
                try {
                    factory.destroyObject(cursor.getKey(), cursor.getObject());
                }
                catch (Exception e) {
                }
            }
            while (cursor.getNext() != sentinel);
        }
        // the destroyed entries must not be handed out again
        sentinel.setNext(sentinel);
        sentinel.setPrev(sentinel);
        objectMap.clear();
        numIdle = 0;
    }

    public synchronized void clear(Object key) {
        boolean tracing = TransactionConnection.traceEnabled;
        // Removing the head first means the walk below follows only this key's chain, from newest
        // to oldest.
        PoolEntry cursor = (PoolEntry)objectMap.remove(key);
        if (tracing || cursor != null) {
            do {
                // Each entry is spliced out of the recency list before its object is destroyed, so
                // other keys' entries stay linked.
                cursor.getPrev().setNext(cursor.getNext());
                cursor.getNext().setPrev(cursor.getPrev());
                try {
                    factory.destroyObject(key, cursor.getObject());
                }
                catch (Exception e) {}
                numIdle--;
                cursor = cursor.getPrevKey();
            }
            while (cursor != null);
        }
    }

    /**
     * Idle objects are destroyed through the current factory before the references are dropped.
     */
    public synchronized void close() throws Exception {
        clear();
        // allow gc to work here
        sentinel = null;
        objectMap = null;
        factory = null;
    }

    /**
     * Refused while any object is borrowed; idle objects are destroyed through the old factory
     * before the new one is set.
     */
    public synchronized void setFactory(KeyedPoolableObjectFactory factory) throws
        IllegalStateException {
        if (getNumActive() > 0) {
            throw new IllegalStateException(strings[0]);
        }
        clear();
        this.factory = factory;
    }

    /**
     * Lists entries from most to least recently returned, one line each, between header and footer
     * texts taken from the strings table.
     */
    public String toString() {
        boolean tracking = TransactionConnection.traceEnabled;
        StringBuffer buf = new StringBuffer();
        PoolEntry cursor = sentinel;

        buf.append(strings[1]);
        if (tracking || cursor.getNext() != sentinel) {
            do {
                cursor = cursor.getNext();
                buf.append(strings[3]).append(cursor.getKey()).append("").append(cursor.
                    getObject()).append("\n");
            }
            while (cursor.getNext() != sentinel);
        }
        buf.append(strings[2]);

        return buf.toString();
    }

    /**
     * Each message is restored by xoring character i with mask[i % 5], so character 7 uses
     * mask[2]; results are interned.
     */
    static
    {
        // the messages are stored xor-encoded
        String[] encoded = { "", "", "", "" };
        char[] mask = { 97, 46, 28, 81, 38 };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] c = encoded[n].toCharArray();
            for (int i = 0; i < c.length; i++)
            {
                c[i] = (char)(c[i] ^ mask[i % 5]);
            }
            decoded[n] = new String(c).intern();
        }
        strings = decoded;
    }

    /**
     * Inner class; each instance is linked twice, by next and prev into the pool-wide recency list
     * and by nextKey and prevKey into the chain of entries sharing its key.
     */
    protected class PoolEntry {
        protected final LruKeyedObjectPool owner;
        private Object obj = null;
        private Object key = null;
        protected PoolEntry next = null;
        protected PoolEntry prev = null;
        /**
         * The more recently returned entry with the same key, or null for the newest.
         */
        protected PoolEntry nextKey = null;
        /**
         * The older entry with the same key, or null for the oldest.
         */
        protected PoolEntry prevKey = null;

        PoolEntry(LruKeyedObjectPool owner, Object obj) {
        	super();
        	this.owner = owner;
            this.obj = obj;
        }

        protected LruKeyedObjectPool getOwner() {
            return owner;
        }

        protected PoolEntry getNext() {
            return next;
        }

        protected void setNext(PoolEntry next) {
            this.next = next;
        }

        protected PoolEntry getPrev() {
            return prev;
        }

        protected void setPrev(PoolEntry prev) {
            this.prev = prev;
        }

        protected Object getObject() {
            return obj;
        }

        protected void setObject(Object object) {
            this.obj = object;
        }

        protected Object getKey() {
            return key;
        }

        protected void setKey(Object key) {
            this.key = key;
        }

        protected PoolEntry getNextKey() {
            return nextKey;
        }

        protected void setNextKey(PoolEntry entry) {
            this.nextKey = entry;
        }

        protected PoolEntry getPrevKey() {
            return prevKey;
        }

        protected void setPrevKey(PoolEntry entry) {
            this.prevKey = entry;
        }
    }
}
