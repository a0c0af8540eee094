/*
 * Appends each visited query node that is an ISQLQuery or a QueryJoin to a caller-supplied list,
 * in visit order, and returns every node as received.
 */
package com.pritalia.j2db.server.persistence;

import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.query.QueryJoin;
import com.pritalia.j2db.util.visitor.IVisitor;

import java.util.List;

class SqlQueryCollector implements IVisitor
{
	final DatabaseServer owner;
	/**
	 * Owned by the caller, which reads the collected elements after the traversal.
	 */
	private final List elements;

	SqlQueryCollector(DatabaseServer databaseserver, List list)
	{
		owner = databaseserver;
		elements = list;
	}

	@Override
	public Object visit(Object obj)
	{
		if (obj instanceof ISQLQuery || obj instanceof QueryJoin)
		{
			elements.add((IQueryElement)obj);
		}
		return obj;
	}
}
