package com.pritalia.j2db.persistence.datasource;

import org.apache.commons.pool.ObjectPool;

public interface ObjectPoolAware
{
	void setObjectPool(ObjectPool pool);
}
