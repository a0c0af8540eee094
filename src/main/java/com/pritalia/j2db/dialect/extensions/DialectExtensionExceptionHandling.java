package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that tells whether an exception ends the running transaction.
 */
public interface DialectExtensionExceptionHandling
{
	boolean exceptionInvalidatesTransaction();
}
