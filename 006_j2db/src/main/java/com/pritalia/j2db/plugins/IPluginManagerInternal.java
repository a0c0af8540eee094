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
}
