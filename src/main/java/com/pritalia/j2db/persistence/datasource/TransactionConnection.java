package com.pritalia.j2db.persistence.datasource;

import java.sql.Connection;

/**
 * Transaction connection as the persistence pool and importers name it: the data sources' transaction connection.
 */
public class TransactionConnection extends com.pritalia.j2db.datasource.TransactionConnection
{
	public static boolean flowFlag;

	public TransactionConnection(Connection conn)
	{
		super(conn);
	}
}
