package com.pritalia.j2db;

/**
 * A client that serves the code running on its threads (the service provider of a thread, see J2DBGlobals).
 */
public interface IServiceProvider
{
	public boolean isShutDown();
}
