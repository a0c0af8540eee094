/*
 * Callback contract through which a component is handed the keyed object pool it works with.
 */
package com.pritalia.j2db.persistence.datasource;

import org.apache.commons.pool.KeyedObjectPool;

public interface KeyedPoolAware
{
	public void setKeyedPool(KeyedObjectPool keyedObjectPool);
}
