package com.pritalia.j2db.pool;

import java.sql.Connection;

/**
 * Tells whether a pooled connection can still be used.
 */
public interface ConnectionChecker
{
	public boolean isValid(Connection connection);
}
