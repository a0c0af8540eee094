package com.pritalia.j2db.dialect.extensions;

/**
 * Dialect with its own like escape clause.
 */
public interface DialectExtensionLikeEscape
{
	String getLikeEscapeString(char escapeChar);
}
