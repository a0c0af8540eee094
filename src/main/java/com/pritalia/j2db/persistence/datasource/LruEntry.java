/*
 * Node of KeyedLruObjectPool's idle list: previous and next link the pool-wide ring, while
 * olderSameKey and newerSameKey chain entries sharing a key.
 */
package com.pritalia.j2db.persistence.datasource;

/**
 * Internal holder class for entries.
 */
class LruEntry
{
    LruEntry previous;
    LruEntry next;
    LruEntry olderSameKey;
    LruEntry newerSameKey;
    Object key;
    Object value;
	final KeyedLruObjectPool pool;
	
	LruEntry(KeyedLruObjectPool pool, AccessTag tag) {
		this(pool);
	}
	
	private LruEntry(KeyedLruObjectPool pool) {
		super();
		this.pool=pool;		
	}
}
