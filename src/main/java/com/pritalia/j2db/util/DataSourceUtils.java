package com.pritalia.j2db.util;

import java.util.Collection;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import com.pritalia.base.util.DataSourceUtilsBase;
import com.pritalia.j2db.persistence.Solution;

/**
 * Helpers for data source strings (see {@link DataSourceUtilsBase}).
 */
public class DataSourceUtils extends DataSourceUtilsBase
{
	/**
	 * @return the sorted server names of the table data sources
	 */
	public static SortedSet<String> getServerNames(Collection<String> dataSources)
	{
		SortedSet<String> names = new TreeSet<String>();
		if (dataSources != null)
		{
			for (String dataSource : dataSources)
			{
				String[] serverTable = getDBServernameTablename(dataSource);
				if (serverTable != null && serverTable[0] != null) names.add(serverTable[0]);
			}
		}
		return names;
	}

	/**
	 * @return the i18n data source of the solution, null when it has none
	 */
	public static String getI18NDataSource(Solution solution, Properties settings)
	{
		String dataSource = solution.getI18nDataSource();
		return Utils.stringIsEmpty(dataSource) ? null : dataSource;
	}
}
