package com.pritalia.j2db.server.importer;

/**
 * Counter the starters keep across standalone starts.
 */
public class AccessStats
{
	public static int accessCount;
}
