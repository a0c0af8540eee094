package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that tells whether a join condition can hold a subselect.
 */
public interface DialectExtensionSupportSubselectInJoin
{
	boolean supportsSubselectInJoin();
}
