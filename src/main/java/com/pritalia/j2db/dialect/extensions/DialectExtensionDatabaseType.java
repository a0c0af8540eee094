package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that names its database type.
 */
public interface DialectExtensionDatabaseType
{
	String getDatabaseType();
}
