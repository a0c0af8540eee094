package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that quotes identifiers its own way.
 */
public interface DialectExtensionQuoting
{
	/**
	 * @return the quoted name, or null for the default quoting
	 */
	String quoteIdentifier(String name);
}
