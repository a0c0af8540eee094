package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect with its own drop index statement.
 */
public interface DialectExtensionDropIndex
{
	String getDropIndexString(String indexName, String tableName);
}
