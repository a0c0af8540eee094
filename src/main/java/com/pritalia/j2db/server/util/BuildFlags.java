package com.pritalia.j2db.server.util;

/**
 * Control flow switches of the update unzippers, false in normal operation.
 */
public class BuildFlags
{
	public static boolean developerMode;
	public static boolean forceCopy;

	private BuildFlags()
	{
	}
}
