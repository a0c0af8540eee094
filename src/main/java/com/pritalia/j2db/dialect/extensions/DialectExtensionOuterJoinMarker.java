package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect that marks outer join columns in the where clause.
 */
public interface DialectExtensionOuterJoinMarker
{
	OuterJoinColumnMarker getOuterJoinColumnMarker();
}
