package com.pritalia.j2db.pool;

import org.apache.commons.pool.ObjectPool;

/**
 * Pool aware interface so pool can be set on objects.
 */
public interface ObjectPoolAware
{
	public void setObjectPool(ObjectPool pool);
}
