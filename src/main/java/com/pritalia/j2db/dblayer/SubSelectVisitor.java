/*
 * Visitor that sets the caller's flag when it meets any sub-select (an ISQLSelect) and hands every
 * object back unchanged.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.util.visitor.IVisitor;

class SubSelectVisitor implements IVisitor
{
	final SqlQueryBuilder owner;

	SubSelectVisitor(SqlQueryBuilder owner, boolean[] found)
	{
		super();
		this.owner = owner;
		this.found = found;
	}

	/**
	 * One-element array owned by the caller, which must set it to false first; it only ever
	 * becomes true here.
	 */
	private final boolean[] found;
	
	public Object visit(Object o)
	{
		if (o instanceof ISQLSelect)
		{
			// Stays true for the rest of the visit; further selects change nothing.
			found[0] = true;
		}
		return o;
	}
}
