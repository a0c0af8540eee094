/*
 * Declares a per-connection setup hook that may fail with an SQLException.
 */
package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection initializer supporting per-connection setup.
 *
 */
public interface ConnectionInitializer
{
	public void initialize(Connection connection) throws SQLException;
}
