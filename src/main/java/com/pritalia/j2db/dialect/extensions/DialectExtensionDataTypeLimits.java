package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect with its own limit on name lengths.
 */
public interface DialectExtensionDataTypeLimits
{
	int maxColumnLength();
}
