package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection validator that only checks that the connection is not closed.
 */
public class IsClosedConnectionValidator implements ConnectionValidator
{
	public boolean validate(Connection connection)
	{
		if (connection == null) return false;
		try
		{
			return !connection.isClosed();
		}
		catch (SQLException e)
		{
			Debug.log(e);
			return false;
		}
	}
}
