/*
 * Gives plugins a narrow view of the developer: every method forwards to the developer passed in
 * at construction, or to ClientVersion for the version and release number, and the class keeps no
 * state of its own.
 */
package com.pritalia.j2db.develop;

import com.pritalia.j2db.ClientVersion;
import com.pritalia.j2db.plugins.IClientPluginAccess;
import com.pritalia.j2db.plugins.IPluginManager;
import com.pritalia.j2db.util.ITaskExecuter;

import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * What the plugins get to reach the developer: its settings, version, thread pool, plugin manager and error report.
 */
public class DeveloperPluginAccess implements IClientPluginAccess
{
	private final J2DBDeveloper developer;

	public DeveloperPluginAccess(J2DBDeveloper developer)
	{
		this.developer = developer;
	}

	public String getClientID()
	{
		return developer.getClientID();
	}

	public String getVersion()
	{
		return ClientVersion.getVersion();
	}

	public int getReleaseNumber()
	{
		return ClientVersion.getReleaseNumber();
	}

	public Properties getSettings()
	{
		return developer.getSettings();
	}

	@Deprecated
	public ITaskExecuter getThreadPool()
	{
		return developer.getThreadPool();
	}

	public Executor getExecutor()
	{
		// Returns the same pool object as the deprecated getThreadPool, so tasks from both routes
		// share one pool.
		return developer.getThreadPool();
	}

	public IPluginManager getPluginManager()
	{
		return developer.getPluginManager();
	}

	@Deprecated
	public void reportError(String message, Object e)
	{
		// Forwards message and error object unchanged.
		developer.reportError(message, e);
	}
}
