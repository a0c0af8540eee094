package com.pritalia.j2db.server;

/**
 * Holder of the server's static switches.
 */
public class ServerSettings
{
	public static class DebugFlags
	{
		public static boolean toggle;
	}
}
