package com.pritalia.j2db.dialect.extensions;

import com.pritalia.j2db.persistence.Column;

/**
 * Dialect that can tell whether a column is auto-increment.
 */
public interface DialectExtensionAutoIncrementTest
{
	/**
	 * @return null when unknown
	 */
	Boolean testForAutoIncrement(Column column);
}
