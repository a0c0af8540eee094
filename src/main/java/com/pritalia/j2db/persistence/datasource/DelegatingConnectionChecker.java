package com.pritalia.j2db.persistence.datasource;

import java.sql.Connection;

import org.apache.commons.dbcp.DelegatingConnection;

public class DelegatingConnectionChecker implements ConnectionValidator
{

	/* (non-Javadoc)
	 * @see com.pritalia.j2db.persistence.datasource.ConnectionValidator#validate(java.sql.Connection)
	 */
	public boolean validate(Connection conn)
	{
		if (conn == null) return false;

		Connection crtConn = conn;
		while ((crtConn instanceof DelegatingConnection))
		{
			if (crtConn instanceof ErrorTrackingConnection)
			{
				return ((ErrorTrackingConnection)crtConn).getLastException() == null;
			}
			crtConn = ((DelegatingConnection)crtConn).getDelegate();
			if (TransactionConnection.flowFlag) break;
		}
		//if reached this point connection does not support methods to see inner workings 
		return false;
	}
}
