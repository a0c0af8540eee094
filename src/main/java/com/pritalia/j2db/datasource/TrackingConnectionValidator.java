/*
 * Judges a connection usable only when a TrackingConnection in its delegate chain has no recorded
 * exception.
 */
package com.pritalia.j2db.datasource;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

public class TrackingConnectionValidator implements ConnectionValidator {
	@Override
	public boolean validate(Connection connection)
	{
		if (connection == null)
		{
			return false;
		}

		// Walks inward through the DelegatingConnection layers. A plain connection, or a chain
		// with no TrackingConnection, counts as invalid.
		while (connection instanceof DelegatingConnection<?>)
		{
			if (connection instanceof TrackingConnection)
			{
				return ((TrackingConnection)connection).getLastException() == null;
			}

			connection = ((DelegatingConnection<?>)connection).getDelegate();
		}

		return false;
	}

}
