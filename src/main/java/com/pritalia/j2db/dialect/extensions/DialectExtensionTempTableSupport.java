package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that tells how temporary tables are dropped.
 */
public interface DialectExtensionTempTableSupport
{
	boolean dropTempTableInIsolation();
}
