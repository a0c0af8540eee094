/*
 * Node shared by two lists: the circular LRU list across all keys (prev/next) and the per-key
 * chain (prevInKey/nextInKey).
 */
package com.pritalia.j2db.persistence.datasource;

class PoolEntry
{
	PoolEntry prev, next, nextInKey, prevInKey;
	Object key;
	Object value;

	final LruKeyedObjectPool owner;

	private PoolEntry(LruKeyedObjectPool owner)
	{
		this.owner = owner;
	}

	PoolEntry(LruKeyedObjectPool owner, AccessTag tag)
	{
		this(owner);
	}
}
