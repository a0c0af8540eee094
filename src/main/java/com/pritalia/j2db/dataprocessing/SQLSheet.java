package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.server.transaction.DatabaseServer;
import com.pritalia.j2db.util.Debug;

import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.OracleDialect;

/**
 * Helpers for the sql of a table on a database server.
 */
public class SQLSheet
{
	private SQLSheet()
	{
	}

	/**
	 * @return true when the server is an Oracle database (its lobs and empty strings need special handling)
	 */
	public static boolean isOracleServer(DatabaseServer server)
	{
		if (server == null) return false;
		try
		{
			Object dialect = server.getDbLayer().getDialect();
			return dialect instanceof Oracle8iDialect || dialect instanceof OracleDialect;
		}
		catch (Exception e)
		{
			Debug.error(e);
			return false;
		}
	}
}
