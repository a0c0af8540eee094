package com.pritalia.j2db.pool;

import java.sql.Connection;

/**
 * A connection of the pool, as a {@link PoolEventListener} is told about it.
 */
public interface DatabaseConnection extends Connection
{
}
