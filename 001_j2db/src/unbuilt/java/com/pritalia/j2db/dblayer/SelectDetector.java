/*
 * A visitor that sets a shared flag when it meets an ISQLSelect node.
 */
package com.pritalia.j2db.dblayer;

import com.pritalia.j2db.query.ISQLSelect;
import com.pritalia.j2db.util.visitor.IVisitor;

class SelectDetector implements IVisitor
{
	final SqlGenerator owner;
	/**
	 * A one-element array that the caller supplies and reads after the visit. It is set to true on
	 * a select and never reset here.
	 */
	private final boolean[] found;


	SelectDetector(SqlGenerator generator, boolean[] foundFlag)
	{
		owner = generator;
		found = foundFlag;
	}

	@Override
	public Object visit(Object o)
	{
		if (o instanceof ISQLSelect)
		{
			found[0] = true;
			// Select nodes come back wrapped in a VisitorResult with false. All other nodes pass
			// through unchanged.
			return new IVisitor.VisitorResult(o, false);
		}
		return o;
	}
}
