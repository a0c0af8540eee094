/*
 * Holds one process-wide messages loader for the application server, set and read through static
 * accessors; it stays null until something sets it.
 */
package com.pritalia.j2db;

import com.pritalia.j2db.server.shared.IApplicationServerMessagesLoader;

public class MessagesResourceBundle
{
	private static IApplicationServerMessagesLoader applicationServerLoader;

	public static void setApplicationServerLoader(IApplicationServerMessagesLoader loader)
	{
		applicationServerLoader = loader;
	}

	public static IApplicationServerMessagesLoader getApplicationServerLoader()
	{
		return applicationServerLoader;
	}
}
