package com.pritalia.j2db.pool;

import org.apache.commons.pool.KeyedObjectPool;

/**
 * Keyed pool aware interface so pool can be set on objects.
 */
public interface KeyedObjectPoolAware
{
	public void setKeyedPool(KeyedObjectPool pool);
}
