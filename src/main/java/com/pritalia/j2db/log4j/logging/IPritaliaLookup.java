package com.pritalia.j2db.log4j.logging;

/**
 * Resolves a key of a log pattern (${pritalia:key}) for the client that logs.
 */
public interface IPritaliaLookup
{
	public String lookup(String clientId, String key);
}
