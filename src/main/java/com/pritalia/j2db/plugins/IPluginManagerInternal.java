/*
 * Extends IPluginManager with the calls plugin loading needs: registries for column converters and
 * validators, loading and starting plugins, looking up a plugin instance by interface, and the
 * plugin directory.
 */
package com.pritalia.j2db.plugins;

import com.pritalia.j2db.dataprocessing.ColumnConverterRegistry;
import com.pritalia.j2db.dataprocessing.ColumnValidatorRegistry;

/**
 * Internal view on the plugin manager
 */
public interface IPluginManagerInternal extends IPluginManager
{
	public ColumnConverterRegistry getColumnConverterManager();

	public ColumnValidatorRegistry getColumnValidatorManager();

	public void loadClientPlugins(Object clientPluginAccess);

	public void initServerPlugins(IServerAccess serverAccess);

	public <T> T getPluginInstance(Class<T> interfaceClass);

	public java.io.File getPluginDir();

	public com.pritalia.j2db.util.JarManager.Extension[] loadClientPluginDefs();
}
