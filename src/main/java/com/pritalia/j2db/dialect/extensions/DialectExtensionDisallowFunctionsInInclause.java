package com.pritalia.j2db.dialect.extensions;

/**
 * Marker: the database allows no functions in an in-clause.
 */
public interface DialectExtensionDisallowFunctionsInInclause
{
}
