package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Table;
import com.pritalia.j2db.server.transaction.DatabaseServer;

import java.sql.Connection;

/**
 * Writes large lob values on Oracle, where they cannot be bound as plain parameters; loaded by name when needed.
 */
public interface IOracleLobHandler
{
	public void updateOracleBlob(DatabaseServer server, Connection connection, Table table, String columnName, Object[] pk, byte[] value) throws Exception;

	public void updateOracleClob(DatabaseServer server, Connection connection, Table table, String columnName, Object[] pk, String value) throws Exception;
}
