/*
 * Gathers the query columns and query tables that are not yet complete into the two lists the
 * caller passes in, as a query structure is visited.
 */
package com.pritalia.j2db.persistence;

import java.util.List;

import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

/**
 * Collects the columns and tables of a query that still miss their column info.
 */
class ColumnInfoCollectingVisitor implements IVisitor
{
	private final ServerManager serverManager;
	/**
	 * Filled in place and never checked for duplicates, so an incomplete column visited twice is
	 * added twice.
	 */
	private final List<QueryColumn> columns;
	private final List<QueryTable> tables;

	ColumnInfoCollectingVisitor(ServerManager serverManager, List<QueryColumn> columns, List<QueryTable> tables)
	{
		this.serverManager = serverManager;
		this.columns = columns;
		this.tables = tables;
	}

	public Object visit(Object o)
	{
		if (o instanceof QueryColumn && !((QueryColumn)o).isComplete())
		{
			columns.add((QueryColumn)o);
		}
		else if (o instanceof QueryTable && !((QueryTable)o).isComplete())
		{
			tables.add((QueryTable)o);
		}
		// Hands each visited object back unchanged, whatever its type.
		return o;
	}
}
