package com.pritalia.j2db.dialect.extensions;

import com.pritalia.j2db.persistence.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Dialect that reads generated keys of an insert.
 */
public interface DialectExtensionUseGeneratedKeys
{
	Object getGeneratedValue(ResultSet generatedKeys, Column column) throws SQLException;
}
