package com.pritalia.j2db.dialect.extensions;

/**
 * Marks a column of the outer joined table.
 */
public interface OuterJoinColumnMarker
{
	String getOuterJoinString(String renderedColumn);
}
