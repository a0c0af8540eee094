/*
 * Visitor that adds query columns and tables reporting themselves incomplete to two caller-owned
 * lists, returning each visited object unchanged so traversal goes on.
 */
package com.pritalia.j2db.server.support;

import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.List;

class IncompleteQueryCollector implements IVisitor
{
	private final List columns;
	private final List tables;

	IncompleteQueryCollector(List columns, List tables)
	{
		this.columns = columns;
		this.tables = tables;
	}

	@Override
	public Object visit(Object o)
	{
		// Anything else, including complete items and null, passes through unrecorded.
		if (o instanceof QueryColumn && !((QueryColumn)o).isComplete())
		{
			columns.add(o);
		}
		else if (o instanceof QueryTable && !((QueryTable)o).isComplete())
		{
			tables.add(o);
		}

		return o;
	}
}
