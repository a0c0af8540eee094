package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect with its own drop column clause.
 */
public interface DialectExtensionDropColumn
{
	String getDropColumnString();
}
