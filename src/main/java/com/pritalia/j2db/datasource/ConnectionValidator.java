package com.pritalia.j2db.datasource;

import java.sql.Connection;

/**
 * Connection validator that checks whether a connection is still usable.
 *
 */
public interface ConnectionValidator
{
	public boolean validate(Connection connection);
}
