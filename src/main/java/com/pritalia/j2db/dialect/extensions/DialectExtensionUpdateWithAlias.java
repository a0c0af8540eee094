package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that needs its own table expression to update or delete with an alias.
 */
public interface DialectExtensionUpdateWithAlias
{
	String getUpdateFromTablename(String tableName, String alias);

	String getDeleteTablename(String tableName, String alias);
}
