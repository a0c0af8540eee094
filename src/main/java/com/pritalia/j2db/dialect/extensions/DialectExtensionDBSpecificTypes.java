package com.pritalia.j2db.dialect.extensions;

import com.pritalia.j2db.query.ColumnType;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Dialect that sets some parameter types its own way.
 */
public interface DialectExtensionDBSpecificTypes
{
	/**
	 * @return true when the parameter was set
	 */
	boolean setParameter(PreparedStatement statement, int index, ColumnType type, Object value) throws SQLException;
}
