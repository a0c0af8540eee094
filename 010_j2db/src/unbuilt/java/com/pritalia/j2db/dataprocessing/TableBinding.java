/*
 * Pairs a table definition with a query table; both references are fixed at construction and
 * exposed through getters.
 */
package com.pritalia.j2db.dataprocessing;

import com.pritalia.j2db.query.QueryTable;

public class TableBinding
{
	private final TableDefinition source;
	private final QueryTable table;

	public TableBinding(TableDefinition source, QueryTable table)
	{
		this.source = source;
		this.table = table;
	}

	public TableDefinition getSource()
	{
		return source;
	}

	public QueryTable getTable()
	{
		return table;
	}
}
