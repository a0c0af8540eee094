package com.pritalia.j2db.dialect.extensions;

/**
 * Marker: the database takes only a plain expression as like pattern.
 */
public interface DialectExtensionLikePatternExpressionOnly
{
}
