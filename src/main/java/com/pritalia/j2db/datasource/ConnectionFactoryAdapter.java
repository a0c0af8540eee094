package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.ConnectionFactory;

/**
 * The connection factory the pool gets its new connections from; it hands out the connections of the driver factory.
 */
class ConnectionFactoryAdapter implements ConnectionFactory
{
	private final ConnectionFactory delegate;

	ConnectionFactoryAdapter(ConnectionFactory delegate)
	{
		this.delegate = delegate;
	}

	public Connection createConnection() throws SQLException
	{
		return delegate.createConnection();
	}
}
