package com.pritalia.j2db.plugins;

import com.pritalia.j2db.util.ITaskExecuter;

import java.util.Properties;
import java.util.concurrent.Executor;

public interface IPluginAccess
{
	/**
	 * @return the version of the current IApplication
	 */
	public String getVersion();

	/**
	 * @return the release number of IApplication
	 */
	public int getReleaseNumber();

	/**
	 * Can be used to retrieve plugin specific settings.
	 * @return Properties object
	 */
	public Properties getSettings();

	/**
	 * returns the general threadpool of the jvm
	 * @deprecated use getExecutor instead
	 *  */
	@Deprecated
	public ITaskExecuter getThreadPool();

	/**
	 * returns the general threadpool of the jvm
	 */
	public Executor getExecutor();

	/**
	 * Get the plugin manager for this access
	 * @return IPluginManager
	 */
	public IPluginManager getPluginManager();

	/**
	 * Allows a plugin to report an error
	 * @param message
	 * @param e
	 */
	@Deprecated
	public void reportError(String message, Object e);

}
