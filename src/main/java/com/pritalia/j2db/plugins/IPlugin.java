/*
 * Plugin lifecycle: load and unload, each may throw PluginException, plus properties.
 */
package com.pritalia.j2db.plugins;

import java.util.Properties;

public interface IPlugin
{
	void load() throws PluginException;

	void unload() throws PluginException;

	Properties getProperties();
}
