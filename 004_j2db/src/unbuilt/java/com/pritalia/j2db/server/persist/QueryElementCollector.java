/*
 * Adds every visited ISQLQuery or ISQLJoin node to the caller's list and returns each visited
 * object as it was.
 */
package com.pritalia.j2db.server.persist;

import com.pritalia.j2db.query.IQueryElement;
import com.pritalia.j2db.query.ISQLJoin;
import com.pritalia.j2db.query.ISQLQuery;
import com.pritalia.j2db.util.IVisitor;

import java.util.List;

class QueryElementCollector implements IVisitor
{
	private final List elements;

	QueryElementCollector(DatabaseServer _outer, List _elements)
	{
		elements = _elements;
	}

	public Object visit(Object o)
	{
		if (o instanceof ISQLQuery || o instanceof ISQLJoin)
		{
			elements.add((IQueryElement)o);
		}
		return o;
	}
}
