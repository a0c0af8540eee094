package com.pritalia.j2db.persistence.datasource;

import org.apache.commons.pool.ObjectPool;

/**
 * <p>An interface for objects that can be told
 * which pool they belong to.</p>
 * 
 */
public interface PoolAware
{
	/** Set the pool to which this object belongs. */
	void setPool(ObjectPool pool);
}
