/*
 * Walks persists and records data sources in an insertion-ordered set: one per form, value list
 * and table node, and both the primary and foreign data source of each relation. Every visit
 * continues the traversal, so one accept on a root gathers them all, to be read through
 * getDataSources.
 */
package com.pritalia.j2db.persistence;

import java.util.LinkedHashSet;
import java.util.Set;

import com.pritalia.j2db.util.DataSourceUtils;

/**
 * Collects the data sources (server and table) that the visited persists use.
 */
public class DataSourceCollectorVisitor implements IPersistVisitor
{
	/**
	 * LinkedHashSet drops repeated data sources and keeps first-seen order.
	 */
	private final Set<String> dataSources = new LinkedHashSet<String>();

	public Object visit(IPersist o)
	{
		if (o instanceof Form)
		{
			add(((Form)o).getServerName(), ((Form)o).getTableName());
		}
		else if (o instanceof Relation)
		{
			add(((Relation)o).getPrimaryDataSource());
			add(((Relation)o).getForeignDataSource());
		}
		else if (o instanceof ValueList)
		{
			add(((ValueList)o).getServerName(), ((ValueList)o).getTableName());
		}
		else if (o instanceof TableNode)
		{
			add(((TableNode)o).getServerName(), ((TableNode)o).getTableName());
		}
		return IPersistVisitor.CONTINUE_TRAVERSAL;
	}

	private void add(String serverName, String tableName)
	{
		// Both names are needed, so a form or value list without a server or table adds nothing.
		if (serverName != null && tableName != null) add(DataSourceUtils.createDBTableDataSource(serverName, tableName));
	}

	private void add(String dataSource)
	{
		if (dataSource != null) dataSources.add(dataSource);
	}

	public Set<String> getDataSources()
	{
		return dataSources;
	}
}
