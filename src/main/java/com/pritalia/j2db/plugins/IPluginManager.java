package com.pritalia.j2db.plugins;

import com.pritalia.j2db.IManager;
import com.pritalia.j2db.dataprocessing.ColumnConverterRegistry;
import com.pritalia.j2db.dataprocessing.ColumnValidatorRegistry;

import java.util.List;

/**
 * Interface for the PluginManager implementation.
 */
public interface IPluginManager extends IManager
{
	/**
	 * Get the plugin with the specified id and clazz.
	 * 
	 * @param clazz the class of the plugin
	 * @param id the unique id for plugin
	 * 
	 * @return the plugin
	 */
	public IPlugin getPlugin(Class clazz, String id);

	/**
	 * Get a list of plugins with the specified clazz.
	 * @param clazz
	 * @return a List of IPlugin objects
	 */
	public List getPlugins(Class clazz);

	public ClassLoader getClassLoader();

	/**
	 * Allows access to the ColumncConverterManager from the developer API
	 */
	public ColumnConverterRegistry getColumnConverterManager();

	/**
	 * Allows access to the ColumnValidatorManager from the developer API
	 */
	public ColumnValidatorRegistry getColumnValidatorManager();

}
