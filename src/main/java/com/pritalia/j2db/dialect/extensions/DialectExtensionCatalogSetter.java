package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that can set the catalog of a session.
 */
public interface DialectExtensionCatalogSetter
{
	boolean supportsAlterSessionSetCatalog();

	String getSessionCatalogSetterString(String catalog);
}
