/*
 * Decorates a ConnectionFactory so that every non-null connection it creates is wrapped in a
 * TrackingConnection; a null from the delegate is returned as null.
 */
package com.pritalia.j2db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.ConnectionFactory;

class TrackingConnectionFactory implements ConnectionFactory {

	ConnectionFactory delegate;

	TrackingConnectionFactory(ConnectionFactory delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public Connection createConnection() throws SQLException
	{
		Connection connection = delegate.createConnection();
		return (connection != null) ? new TrackingConnection(connection) : null;
	}
}
