package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.persistence.Column;
import com.pritalia.j2db.persistence.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's cache of the tables it shows, by data source, and of the sort columns made on them.
 */
public class DataCache
{
	private final Map<String, Table> tables = new HashMap<String, Table>();

	public synchronized void addTable(Table table)
	{
		tables.put(getDataSource(table), table);
	}

	public synchronized Table getTable(String dataSource)
	{
		return tables.get(dataSource);
	}

	public String getDataSource(Table table)
	{
		return table.getServerName() + '/' + table.getSQLName();
	}

	/**
	 * A sort column (ascending) on the column of the table that has the given data provider id, or null when the table has none.
	 */
	public SortColumn getSortColumn(Table table, String dataProviderID)
	{
		if (table == null || dataProviderID == null) return null;
		for (Column column : table.getColumns())
		{
			if (dataProviderID.equals(column.getDataProviderID())) return new SortColumn(column);
		}
		return null;
	}
}
