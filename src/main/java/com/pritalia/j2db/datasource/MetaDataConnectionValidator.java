package com.pritalia.j2db.datasource;

import com.pritalia.j2db.util.Debug;

import java.sql.Connection;

/**
 * Connection validator that tries to obtain connection meta data to ensure that connection itself is still usable.
 *
 */
public class MetaDataConnectionValidator implements ConnectionValidator {
	@Override
	public boolean validate(Connection connection)
	{
		if (connection == null)
		{
			return false;
		}

		try
		{
			if (connection.isClosed())
			{
				return false;
			}
		}
		catch (Exception e)
		{
			Debug.error(e);
			return false;
		}

		try
		{
			connection.getMetaData();
			return true;
		}
		catch (Exception e)
		{
			Debug.error(e);
			return false;
		}
	}
}
