package com.pritalia.j2db.dataprocessing;

import java.util.Map;

/**
 * Registry of column converters.
 */
public interface ColumnConverterRegistry
{
	/**
	 * Register a column converter plugin.
	 *
	 * @param iConverter IColumnConverter plugin
	 */
	void registerConvertor(IColumnConverter iConverter);

	public IColumnConverter getConverter(String convertorDisplayName);

	public Map<String, IColumnConverter> getConverters();
}
