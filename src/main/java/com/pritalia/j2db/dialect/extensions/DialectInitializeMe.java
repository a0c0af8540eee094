package com.pritalia.j2db.dialect.extensions;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Dialect that reads the database meta data once it is created.
 */
public interface DialectInitializeMe
{
	void initialize(DatabaseMetaData metaData) throws SQLException;
}
