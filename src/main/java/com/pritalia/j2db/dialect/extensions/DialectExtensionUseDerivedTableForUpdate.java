package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that needs a derived table when an update selects from the updated table.
 */
public interface DialectExtensionUseDerivedTableForUpdate
{
	boolean useDerivedTableForUpdate();
}
