package com.pritalia.j2db.server.transaction;

import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.QueryJoin;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.List;

/**
 * Collects the joins and selects of a query, the places where the table filters of a query are added.
 */
class TableFilterVisitor implements IVisitor
{
	private final DatabaseServer server;
	private final List<IQueryElement> joins;

	TableFilterVisitor(DatabaseServer server, List<IQueryElement> joins)
	{
		this.server = server;
		this.joins = joins;
	}

	public Object visit(Object o)
	{
		if ((o instanceof QueryJoin || o instanceof ISQLQuery) && !joins.contains(o))
		{
			joins.add((IQueryElement)o);
		}
		return o;
	}
}
