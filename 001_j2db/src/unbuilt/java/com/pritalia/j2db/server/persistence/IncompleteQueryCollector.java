/*
 * Gathers query columns and query tables whose isComplete is false into two caller-supplied lists
 * while a query tree is visited, and returns each node as it came in.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.query.QueryColumn;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.server.XmlImport.XmlTraceHandler;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.List;

class IncompleteQueryCollector implements IVisitor
{
	final QueryProcessor owner;
	/**
	 * The caller owns both lists and reads them afterwards; this collector only appends, so a node
	 * visited twice is added twice.
	 */
	private final List columns;
	private final List tables;

	IncompleteQueryCollector(QueryProcessor queryprocessor, List list, List list1)
	{
		owner = queryprocessor;
		columns = list;
		tables = list1;
	}

	@Override
	public Object visit(Object iquerynode)
	{
		XmlTraceHandler[] handlers = DatabaseServer.getTraces();
		if (iquerynode instanceof QueryColumn && !((QueryColumn)iquerynode).isComplete())
		{
			columns.add((QueryColumn)iquerynode);
			// With no trace handlers, an incomplete column returns here and skips the QueryTable
			// check; with handlers present, the node also goes through that check.
			if (handlers == null)
				return iquerynode;
		}
		if (iquerynode instanceof QueryTable && !((QueryTable)iquerynode).isComplete())
		{
			tables.add((QueryTable)iquerynode);
		}
		return iquerynode;
	}
}
