package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverConnectionFactory;

/**
 * Compatibility {@link ConnectionFactory} decorator implementation. Returned connections are decorated with {@link CompatConnection} that provides greater
 * degree of jdbc compatibility when actual driver does not support operation.
 *
 */
public class NamedConnectionFactory implements ConnectionFactory {
	private final String name;
	private final ConnectionFactory delegate;

	public NamedConnectionFactory(String name, DriverConnectionFactory delegate)
	{
		this.name = name;
		this.delegate = delegate;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public Connection createConnection() throws SQLException
	{
		Connection connection = delegate.createConnection();
		return connection != null ? new CompatConnection(name, connection) : null;
	}
}
