package com.pritalia.j2db.pool;

import java.sql.Connection;

import org.apache.commons.dbcp.DelegatingConnection;

/**
 * A ConnectionChecker that returns valid if the connection passed in is an ErrorTrackingConnection
 * and has no errors.
 * 
 */
public class ErrorTrackingConnectionChecker implements ConnectionChecker
{

	/** 
	 * @see com.pritalia.j2db.pool.ConnectionChecker#isValid(java.sql.Connection)
	 */
	public boolean isValid(Connection connection)
	{
		if(connection != null)
		{
			while (connection instanceof DelegatingConnection)
			{
				if (connection instanceof ErrorTrackingConnection)
				{
					// is error tracking con, if no errors exists it is valid
					return ((ErrorTrackingConnection)connection).getLastException() == null;
				}
				connection = ((DelegatingConnection)connection).getDelegate();
			}
		}
		return false;
	}

}
