/*
 * Contract for a plugin that runs on the server and receives server access when initialized.
 */
package com.pritalia.j2db.plugins;

public interface IServerPlugin extends IPlugin
{
	void initialize(IServerAccess app) throws PluginException;
}
