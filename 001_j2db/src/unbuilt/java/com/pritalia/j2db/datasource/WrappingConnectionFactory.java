/*
 * Decorates another ConnectionFactory so that each connection it creates is wrapped in a
 * WrappedConnection before it is handed out.
 */
package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.ConnectionFactory;

/**
 * {@link ConnectionFactory} decorator implementation. Returned connections are decorated with {@link WrappedConnection}.
 *
 */
public class WrappingConnectionFactory implements ConnectionFactory {
	private final ConnectionFactory delegate;

	public WrappingConnectionFactory(ConnectionFactory delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public Connection createConnection() throws SQLException
	{
		Connection connection = delegate.createConnection();
		// A null from the delegate is passed through as null and is not wrapped.
		return connection != null ? new WrappedConnection(connection) : null;
	}
}
