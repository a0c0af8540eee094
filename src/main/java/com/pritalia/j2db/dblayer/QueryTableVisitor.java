/*
 * Walks query objects and records, through a shared one-element boolean array, whether any
 * QueryTable other than the select's own table occurs. The caller reads tableFound[0] after the
 * walk; a matching table is handed back wrapped in a VisitResult with false, while every other
 * object is returned unchanged.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.QuerySelect;
import com.pritalia.j2db.query.QueryTable;
import com.pritalia.j2db.util.VisitResult;
import com.pritalia.j2db.util.Visitor;

class QueryTableVisitor implements Visitor
{

	QueryTableVisitor(final QueryConverter owner, final QuerySelect select, final boolean[] tableFound)
	{
		this.owner = owner;
		this.select = select;
		this.tableFound = tableFound;
	}

	public Object visit(final Object o)
	{
		// If select.getTable() is null, equals returns false for it, so every QueryTable met
		// counts as another table.
		if (o instanceof QueryTable && !o.equals(select.getTable()))
		{
			// a table other than the select's own table was found
			tableFound[0] = true;

			return new VisitResult(o, false);
		}

		return o;
	}

	final QuerySelect select;

	final boolean[] tableFound;

	final QueryConverter owner;

}
