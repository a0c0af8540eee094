package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that can set the schema of a session.
 */
public interface DialectExtensionSchemaSetter
{
	boolean supportsAlterSessionSetSchema();

	String getSessionSchemaSetterString(String schema);
}
